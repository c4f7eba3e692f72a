/*
 * Turns a server's JSON vehicle-group reply into a Node tree and fills the application's shared
 * lookup tables along the way. setVehicleGroup parses the reply and hands the "vehGroupList" array
 * to getVehicleDetail. That method recursively copies each group into a map holding its name, its
 * ID, a "vehList" built by getVehList and its nested "children". getVehList records each vehicle's
 * plate, ID and video field in the application as it reads them. setVehicleGroup then walks those
 * maps with nested loops, creating group nodes and vehicle leaves under the given root. The
 * working lists and current-level node fields are instance state, so calls on one instance must
 * not overlap; clearAll drops them.
 */
package com.galravio.socket;

import android.content.Context;

import com.galravio.application.TSApplication;
import com.galravio.bean.Node;
import com.galravio.vm.ca416.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseVehicle {
    private TSApplication application;
    private Context context;
    /**
     * The group node most recently created at each of the five levels. The nested loops attach
     * subgroups and vehicles through these fields, so each must point at its level's current group
     * while the loops below it run.
     */
    private Node groupNode = null, subGroupNode = null, subSubGroupNode = null, deepGroupNode = null, deepestGroupNode = null;
    /**
     * The last vehicle leaf created for a third-, second- and first-level group, respectively.
     */
    private Node deepVehicleNode = null, subVehicleNode = null, groupVehicleNode = null;
    /**
     * Plates gathered by getVehList during one setVehicleGroup call. The list is created before
     * the group array is parsed and set to null once it has been copied into the application.
     */
    private List<String> vehicleLists;
    /**
     * Parsed group maps from getVehicleDetail for the current build, emptied and released once the
     * tree is done.
     */
    private List<Map<String, Object>> vehicleList;

    public ParseVehicle(Context context) {
        // The application context must be a TSApplication, or the cast throws ClassCastException.
        // Its shared collections receive the parsed groups and vehicles.
        this.application = (TSApplication) context.getApplicationContext();
        this.context = context;
    }

    //组织车队树
    public Node setVehicleGroup(String data, Node root) {
        // Starts empty so that, when the reply is not a success or fails to parse, the loop below
        // runs zero times and root comes back unchanged.
        vehicleList = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(data);
            // Only a "Result" of exactly "1" is parsed. A missing "Result" throws JSONException
            // and is handled like a failed reply.
            if (object.getString("Result").equals("1")) {
                // Must exist before getVehicleDetail runs, because getVehList appends each plate
                // to it.
                vehicleLists = new ArrayList<>();
                JSONArray jarray = object.getJSONArray("vehGroupList");
                vehicleList = getVehicleDetail(jarray);

                //清空旧的车牌集合
                if (application.vehicleLists != null && application.vehicleLists.size() > 0) {
                    application.vehicleLists.clear();
                }
                //添加所有车辆车牌到集合中
                application.vehicleLists.addAll(vehicleLists);

                vehicleLists = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each top-level map becomes a child of root. Every depth below repeats the same steps:
        // record the suffixed group name, make a group node with the ID and head icon, attach it,
        // descend into "children", then add the group's own vehicles.
        for (int i = 0; i < vehicleList.size(); i++) {
            String groupName = (String) vehicleList.get(i).get("VehGroupName");
            String groupId = (String) vehicleList.get(i).get("VehGroupID");
            // The key is the group name followed by the car_group string resource, and it is
            // mapped to the group's VehGroupID.
            application.groupCars.add(groupName + context.getString(R.string.car_group));
            application.groupMaps.put(groupName + context.getString(R.string.car_group), groupId);

            // Group nodes carry the fixed "myGroup" marker as their second argument, where vehicle
            // nodes carry their VehID.
            groupNode = new Node(groupName, "myGroup");
            groupNode.setGroupID(groupId);
            groupNode.setParent(root);
            groupNode.setIcon(R.drawable.icon_head);
            root.addNode(groupNode);

            // A null "children" entry, stored by getVehicleDetail when the JSON had no usable
            // array, skips the subgroup level. An empty list skips it through the loop bound.
            if (vehicleList.get(i).get("children") != null) {
                List<Map<String, Object>> childList = (List<Map<String, Object>>) vehicleList.get(i).get("children");
                for (int j = 0; j < childList.size(); j++) {
                    String subGroupName = (String) childList.get(j).get("VehGroupName");
                    String subGroupId = (String) childList.get(j).get("VehGroupID");
                    application.groupCars.add(subGroupName + context.getString(R.string.car_group));
                    application.groupMaps.put(subGroupName + context.getString(R.string.car_group), subGroupId);

                    subGroupNode = new Node(subGroupName, "myGroup");
                    subGroupNode.setGroupID(subGroupId);
                    subGroupNode.setParent(groupNode);
                    subGroupNode.setIcon(R.drawable.icon_head);
                    groupNode.addNode(subGroupNode);

                    if (childList.get(j).get("children") != null) {
                        List<Map<String, Object>> subChildList = (List<Map<String, Object>>) childList.get(j).get("children");
                        for (int k = 0; k < subChildList.size(); k++) {
                            String subSubGroupName = (String) subChildList.get(k).get("VehGroupName");
                            String subSubGroupId = (String) subChildList.get(k).get("VehGroupID");
                            application.groupCars.add(subSubGroupName + context.getString(R.string.car_group));
                            application.groupMaps.put(subSubGroupName + context.getString(R.string.car_group), subSubGroupId);

                            subSubGroupNode = new Node(subSubGroupName, "myGroup");
                            subSubGroupNode.setGroupID(subSubGroupId);
                            subSubGroupNode.setParent(subGroupNode);
                            subSubGroupNode.setIcon(R.drawable.icon_head);
                            subGroupNode.addNode(subSubGroupNode);

                            if (subChildList.get(k).get("children") != null) {
                                List<Map<String, Object>> subSubChildList = (List<Map<String, Object>>) subChildList.get(k).get("children");
                                for (int l = 0; l < subSubChildList.size(); l++) {
                                    String deepGroupName = (String) subSubChildList.get(l).get("VehGroupName");
                                    String deepGroupId = (String) subSubChildList.get(l).get("VehGroupID");
                                    application.groupCars.add(deepGroupName + context.getString(R.string.car_group));
                                    application.groupMaps.put(deepGroupName + context.getString(R.string.car_group), deepGroupId);

                                    deepGroupNode = new Node(deepGroupName, "myGroup");
                                    deepGroupNode.setGroupID(deepGroupId);
                                    deepGroupNode.setParent(subSubGroupNode);
                                    deepGroupNode.setIcon(R.drawable.icon_head);
                                    subSubGroupNode.addNode(deepGroupNode);

                                    // The tree goes five group levels deep. Groups at the fourth
                                    // and fifth levels get their vehicles after their subgroups, as
                                    // the levels above do.
                                    if (subSubChildList.get(l).get("children") != null) {
                                        List<Map<String, Object>> deepChildList = (List<Map<String, Object>>) subSubChildList.get(l).get("children");
                                        for (int m = 0; m < deepChildList.size(); m++) {
                                            String deepestGroupName = (String) deepChildList.get(m).get("VehGroupName");
                                            String deepestGroupId = (String) deepChildList.get(m).get("VehGroupID");
                                            application.groupCars.add(deepestGroupName + context.getString(R.string.car_group));
                                            application.groupMaps.put(deepestGroupName + context.getString(R.string.car_group), deepestGroupId);

                                            deepestGroupNode = new Node(deepestGroupName, "myGroup");
                                            deepestGroupNode.setGroupID(deepestGroupId);
                                            deepestGroupNode.setIcon(R.drawable.icon_head);
                                            deepestGroupNode.setParent(deepGroupNode);
                                            deepGroupNode.addNode(deepestGroupNode);

                                            // At the fifth level only "vehList" is read. Any
                                            // deeper "children" that getVehicleDetail parsed are
                                            // not turned into nodes.
                                            if (deepChildList.get(m).get("vehList") != null) {
                                                List<Map<String, Object>> deepestVehList = (List<Map<String, Object>>) deepChildList.get(m).get("vehList");
                                                for (int n = 0; n < deepestVehList.size(); n++) {
                                                    // Each vehicle leaf is labelled with its plate,
                                                    // keyed by its VehID and shown with the grey car
                                                    // icon.
                                                    Node vehicleNode = new Node((String) deepestVehList.get(n).get("PlateNo"), (String) deepestVehList.get(n).get("VehID"));
                                                    vehicleNode.setIcon(R.drawable.ic_gray_car);
                                                    vehicleNode.setParent(deepestGroupNode);
                                                    deepestGroupNode.addNode(vehicleNode);
                                                }
                                            }
                                        }
                                    }
                                    // Added after the fifth-level loop, so in a fourth-level
                                    // group's child order its subgroups come first and its
                                    // vehicles after them.
                                    if (subSubChildList.get(l).get("vehList") != null) {
                                        List<Map<String, Object>> deepVehList = (List<Map<String, Object>>) subSubChildList.get(l).get("vehList");
                                        for (int n = 0; n < deepVehList.size(); n++) {
                                            Node vehicleNode = new Node((String) deepVehList.get(n).get("PlateNo"), (String) deepVehList.get(n).get("VehID"));
                                            vehicleNode.setIcon(R.drawable.ic_gray_car);
                                            vehicleNode.setParent(deepGroupNode);
                                            deepGroupNode.addNode(vehicleNode);
                                        }
                                    }
                                }
                            }
                            if (subChildList.get(k).get("vehList")!=null){
                                List<Map<String,Object>> subSubVehList = (List<Map<String, Object>>) subChildList.get(k).get("vehList");
                                for (int m=0;m<subSubVehList.size();m++) {
                                    deepVehicleNode=new Node((String) subSubVehList.get(m).get("PlateNo"),(String) subSubVehList.get(m).get("VehID"));
                                    deepVehicleNode.setIcon(R.drawable.ic_gray_car);
                                    deepVehicleNode.setParent(subSubGroupNode);
                                    subSubGroupNode.addNode(deepVehicleNode);
                                }
                            }

                        }
                    }
                    if (childList.get(j).get("vehList")!=null){
                        List<Map<String,Object>> subVehList = (List<Map<String,Object>>) childList.get(j).get("vehList");
                        for (int l=0;l<subVehList.size();l++) {
                            subVehicleNode=new Node((String) subVehList.get(l).get("PlateNo"),(String) subVehList.get(l).get("VehID"));
                            subVehicleNode.setIcon(R.drawable.ic_gray_car);
                            subVehicleNode.setParent(subGroupNode);
                            subGroupNode.addNode(subVehicleNode);
                        }
                    }
                }
            }

            // Example: group A has child B, B lists vehicle X and A lists vehicle Y. The result is
            // root → A → [B → [X], Y]: B and X were added in the loops above, and Y is added here.
            if (vehicleList.get(i).get("vehList") != null) {
                List<Map<String, Object>> childList = (List<Map<String, Object>>) vehicleList.get(i).get("vehList");
                for (int j = 0; j < childList.size(); j++) {
                    groupVehicleNode = new Node((String) childList.get(j).get("PlateNo"), (String) childList.get(j).get("VehID"));
                    groupVehicleNode.setIcon(R.drawable.ic_gray_car);
                    groupVehicleNode.setParent(groupNode);
                    groupNode.addNode(groupVehicleNode);
                }
            }
        }
        // Releases the parsed maps; the tree keeps only the strings copied into its nodes.
        if (vehicleList!=null){
            vehicleList.clear();
            vehicleList = null;
        }
        // The same root object that was passed in is returned, with the new groups added to it.
        return root;
    }

    /**
     * 获取车辆组信息
     */
    public List<Map<String, Object>> getVehicleDetail(JSONArray jsonArray) {
        // Recursively maps each group object to VehGroupName, VehGroupID, the head icon resource,
        // its vehicles and its child groups. "level" is "1" at every depth.
        List<Map<String, Object>> resultList = new ArrayList<>();
        JSONObject object;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                object = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                // A missing name or ID makes object.get throw JSONException. The outer catch then
                // drops this whole group, with its vehicles and subgroups, while the remaining
                // groups still parse.
                map.put("VehGroupName", object.get("VehGroupName"));
                map.put("icon_head", R.drawable.icon_head);
                map.put("level", "1");
                map.put("VehGroupID", object.get("VehGroupID"));
                try {
                    // org.json's getJSONArray throws when the key is missing or is not an array.
                    // The catch then stores null, which setVehicleGroup reads as no vehicles.
                    if (object.getJSONArray("vehList") != null) {
                        map.put("vehList", getVehList(object.getJSONArray("vehList")));
                    }
                } catch (Exception e) {
                    map.put("vehList", null);
                    e.printStackTrace();
                }
                try {
                    if (object.getJSONArray("children") != null) {
                        // The recursion follows the JSON nesting to any depth.
                        map.put("children", getVehicleDetail(object.getJSONArray("children")));
                    }
                } catch (Exception e) {
                    map.put("children", null);
                    e.printStackTrace();
                }
                resultList.add(map);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * 解析车辆数据
     */
    private List<Map<String, Object>> getVehList(JSONArray jsonArray) {
        // Reads one group's vehicles into maps of VehID and PlateNo. As a side effect it registers
        // each vehicle in the application's plate-to-ID map and plate-to-video map.
        List<Map<String, Object>> resultList = new ArrayList<>();
        JSONObject object;
        Map<String, Object> map;
        // The try wraps the whole loop, so one bad vehicle ends the parse. Vehicles already read
        // stay in the result and in the application maps. A vehicle without a video field gets an
        // empty video entry.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i);
                map = new HashMap<>();
                map.put("VehID", object.get("VehID"));
                map.put("PlateNo", object.get("PlateNo"));
                resultList.add(map);
                application.vehicleMaps.put(object.get("PlateNo").toString(), object.get("VehID").toString());
                application.vehicleVedios.put(object.get("PlateNo").toString(), object.optString("Vedios"));

                //保存车辆车牌号
                vehicleLists.add(object.get("PlateNo").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultList;
    }


    /**
     * Drops this instance's references to the working lists and level nodes. Trees already
     * returned and the application collections are left as they are.
     */
    public void clearAll() {
        vehicleLists = null;
        vehicleList = null;
        groupNode = null;
        subGroupNode = null;
        subSubGroupNode = null;
        deepGroupNode = null;
        deepestGroupNode = null;
        deepVehicleNode = null;
        subVehicleNode = null;
        groupVehicleNode = null;
    }
}
