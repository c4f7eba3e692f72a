/*
 * Flattens the fleet tree into ListView rows. buildRows walks the root's children depth-first. It
 * adds each node and descends into a group only when that group is expanded; during a search it
 * also passes over any group without a matching plate. notifyDataSetChanged is overridden to
 * rebuild the rows first, so each state change (tick, toggle, clear, level) passes through it.
 */
package com.galravio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.menu.CarAlarmActivity;
import com.activity.menu.HistoryActivity;
import com.activity.menu.zh.BNDemoMainActivity;
import com.galravio.application.TSApplication;
import com.galravio.bean.Node;
import com.galravio.interfas.PagerSelect;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the visible rows of the fleet tree (the root itself is not shown). Ticked vehicles go into
 * application.allPlate (plate -> VehID) and their count is reported through pagerSelect.result(-1,
 * count). While application.searchCar holds text, only the matching vehicles and their groups are
 * shown.
 */
public class TreeAdapter extends BaseAdapter {

	private Context context;
	private Node root;
	private TSApplication application;
	private PagerSelect pagerSelect;
	private LayoutInflater inflater;
	/** 当前可见的行 **/
	private List<Node> rows = new ArrayList<Node>();
	private int expandedIcon, collapsedIcon;
	/** 每一级缩进的像素 **/
	private int indent;

	public TreeAdapter(Context context, Node root, TSApplication application,
			PagerSelect pagerSelect) {
		this.context = context;
		this.root = root;
		this.application = application;
		this.pagerSelect = pagerSelect;
		inflater = LayoutInflater.from(context);
		// 20 dp per level, in pixels; at density 2 that is 40 px, so a level-3 node is padded 80
		// px.
		indent = (int) (20 * context.getResources().getDisplayMetrics().density);
		buildRows();
	}

	/**
	 * Opens every group above the given level and closes the others (top groups are level 1).
	 */
	public void setExpandLevel(int level) {
		// Example: level 1 closes every group, and level 2 opens only the top groups. The root's
		// own flag has no effect, since buildRows always lists the root's children.
		expand(root, level);
		notifyDataSetChanged();
	}

	private void expand(Node node, int level) {
		node.setExpanded(node.getLevel() < level);
		for (Node child : node.getChildren()) {
			expand(child, level);
		}
	}

	public void setExpandedCollapsedIcon(int expanded, int collapsed) {
		expandedIcon = expanded;
		collapsedIcon = collapsed;
		notifyDataSetChanged();
	}

	/**
	 * Unticks every node and empties the selection.
	 */
	public void clearAll() {
		// Walks the root's children, so the root's own flag stays as it is. The map is then
		// emptied outright, including any plate not found in this tree.
		for (Node node : root.getChildren()) {
			check(node, false);
		}
		application.allPlate.clear();
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Rows must be rebuilt before the base class tells the list to redraw, or getCount and
		// getView would still read the old rows.
		buildRows();
		super.notifyDataSetChanged();
	}

	private void buildRows() {
		rows.clear();
		// Surrounding spaces are dropped, so a search made only of spaces shows the whole tree.
		String search = application.searchCar == null ? "" : application.searchCar.trim();
		addRows(root, search);
	}

	private void addRows(Node parent, String search) {
		for (Node node : parent.getChildren()) {
			if (search.length() > 0 && !matches(node, search)) {
				continue;
			}
			rows.add(node);
			if (node.isGroup()) {
				if (node.isExpanded()) {
					addRows(node, search);
				}
			} else if (search.length() > 0) {
				// 记录最后匹配到的车辆，VehicleActivity 据此判断匹配结束
				TSApplication.lastName = node.getName();
			}
		}
	}

	/** A vehicle matches when its plate holds the text; a group when one of its vehicles does. **/
	private boolean matches(Node node, String search) {
		// Plain contains, so unlike FilterAdapter this search is case-sensitive. A group matches
		// through nested groups too, and a group with no vehicle below it never matches.
		if (!node.isGroup()) {
			return node.getName() != null && node.getName().contains(search);
		}
		for (Node child : node.getChildren()) {
			if (matches(child, search)) {
				return true;
			}
		}
		return false;
	}

	private void tick(Node node, boolean checked) {
		// The subtree is set first because the loop below reads the children's flags.
		check(node, checked);
		// 上级组是否全部选中
		for (Node p = node.getParent(); p != null && p != root; p = p.getParent()) {
			// Each ancestor up to, but not including, the root ends up ticked only when all of its
			// children are. Example: in a group of three vehicles with two ticked, ticking the
			// third ticks the group, and unticking any one unticks it again.
			boolean all = true;
			for (Node child : p.getChildren()) {
				all &= child.isChecked();
			}
			p.setChecked(all);
		}
		notifyDataSetChanged();
		if (pagerSelect != null) {
			pagerSelect.result(-1, application.allPlate.size());
		}
	}

	private void check(Node node, boolean checked) {
		node.setChecked(checked);
		if (!node.isGroup()) {
			if (checked) {
				// Only vehicles enter allPlate, keyed by plate with the VehID as value; groups
				// only carry the flag.
				application.allPlate.put(node.getName(), node.getId());
			} else {
				application.allPlate.remove(node.getName());
			}
		}
		for (Node child : node.getChildren()) {
			check(child, checked);
		}
	}

	/**
	 * Offers history track, car alarm and tracking for one vehicle.
	 */
	private void showMore(final String plate) {
		String[] items = { context.getString(R.string.history_track),
				context.getString(R.string.car_alarm),
				context.getString(R.string.tracking) };
		new AlertDialog.Builder(context).setTitle(plate)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens history, item 1 the alarm screen, and any other index the
						// tracking screen; each one receives the plate as the "plate" extra.
						Class<?> target = which == 0 ? HistoryActivity.class
								: which == 1 ? CarAlarmActivity.class
										: BNDemoMainActivity.class;
						Intent intent = new Intent(context, target);
						intent.putExtra("plate", plate);
						context.startActivity(intent);
					}
				}).show();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vehicle_item_list, parentView, false);
		}
		final Node node = rows.get(position);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_vehicle_list_checkbox);
		ImageView imageIcon = (ImageView) convertView.findViewById(R.id.vehicle_item_img);
		TextView textName = (TextView) convertView.findViewById(R.id.vehicle_item_text);
		ImageView imageExpand = (ImageView) convertView.findViewById(R.id.ivExEc);
		ImageView imageMore = (ImageView) convertView.findViewById(R.id.iv_more);

		// Top groups (level 1) sit flush, and each deeper level adds one indent.
		convertView.setPadding(indent * (node.getLevel() - 1), convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		textName.setText(node.getName());
		checkBox.setChecked(node.isChecked());
		// Listeners are set again on every bind; otherwise a recycled row view would act on the
		// node it showed before.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tick(node, !node.isChecked());
			}
		});

		if (node.isGroup()) {
			imageIcon.setImageResource(node.getIcon());
			imageExpand.setImageResource(node.isExpanded() ? expandedIcon : collapsedIcon);
			imageExpand.setVisibility(View.VISIBLE);
			imageMore.setVisibility(View.INVISIBLE);
			// Cleared so that a recycled vehicle row does not keep offering the menu while it
			// shows a group.
			imageMore.setOnClickListener(null);
		} else {
			// 在线车辆显示绿色车图标
			boolean onLine = application.onLineCar != null
					&& application.onLineCar.containsKey(node.getId());
			// A vehicle whose VehID is a key of application.onLineCar gets the green car.
			// Otherwise, or when that map is null, it gets its own icon.
			imageIcon.setImageResource(onLine ? R.drawable.car_green : node.getIcon());
			imageExpand.setVisibility(View.INVISIBLE);
			imageMore.setVisibility(View.VISIBLE);
			imageMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMore(node.getName());
				}
			});
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (node.isGroup()) {
					node.setExpanded(!node.isExpanded());
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
}
