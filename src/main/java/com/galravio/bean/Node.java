package com.galravio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the fleet tree: a group (id "myGroup", with its group id) or a vehicle (name = plate,
 * id = VehID). The root has no parent and is level 0.
 */
public class Node {

	private String name;
	private String id;
	private String groupID;
	private Node parent;
	private int icon;
	/**
	 * addNode does not set the child's parent. Callers must also call setParent, or getLevel and
	 * any upward walk stop short.
	 */
	private List<Node> children = new ArrayList<Node>();
	private boolean expanded = false;
	private boolean checked = false;

	public Node(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public boolean isGroup() {
		// Any node whose id is exactly "myGroup" counts as a group, whatever its name or children.
		return "myGroup".equals(id);
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void addNode(Node node) {
		children.add(node);
	}

	public List<Node> getChildren() {
		return children;
	}

	public int getLevel() {
		// The level is counted by walking up the parents on every call: root 0, top groups 1.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
