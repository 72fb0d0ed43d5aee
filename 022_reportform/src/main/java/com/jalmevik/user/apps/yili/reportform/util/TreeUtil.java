/*
 * Turns a flat list of node maps, linked by PARENTID to ID, into a nested tree for a table view.
 * buildTree picks the roots through getRootNode, then buildChildTree recursively hangs each node's
 * children under the "children" key, scanning the whole list again at every node. The roots and
 * the siblings at each level are sorted by ORDERINDEX read as an integer. The input maps
 * themselves are mutated and reused as the tree's nodes.
 */
package com.jalmevik.user.apps.yili.reportform.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @ClassName: TreeUtil
 * @Description: 树形表格树节点生成
 *
 */
public class TreeUtil {

    /**
     * 构造表格树
     * @param type 是否需要“全部”起始节点 : 1代表需要，不为1不需要
     * @param nodeMaps : 需要构建树的节点列表
     * @param rootSign : 根节点的父id
     * @param rootNodeType : 根节点的nodeType
     * @param tLevel : 最高层级，超过该层级的子节点只保留指定nodeType的节点
     * @param nodeType : 超过tLevel层级时保留的子节点类型
     * @return 按ORDERINDEX排序的树节点列表
     */
    public static List<Map> buildTree(String type, List<Map> nodeMaps, String rootSign, String rootNodeType, String tLevel, String nodeType){
        // Every node, the synthetic "全部" one included, needs an ORDERINDEX that parses as an
        // integer, or the final sort throws.
        List<Map> treeNodes = new ArrayList<>();
        //构造起始节点
        if("1".equals(type)) {
            Map<String, Object> deptNode = new HashMap<>();
            // Choosing the "全部" start node also forces the type kept below tLevel to "dept",
            // whatever nodeType the caller passed.
            nodeType = "dept";
            deptNode.put("ID", "all");
            deptNode.put("PARENTID", "0");
            deptNode.put("name", "全部");
            // With ORDERINDEX "1" it joins the same sort as the roots; Stream.sorted is stable on
            // a list, so it stays ahead of any root whose ORDERINDEX is also 1.
            deptNode.put("ORDERINDEX", "1");
            deptNode.put("TLEVEL", "");
            deptNode.put("nodeType", "dept");
            treeNodes.add(deptNode);
        }
        //1.取出根节点，交给buildChildTree处理
        for(Map treeNode : getRootNode(nodeMaps, rootSign, rootNodeType)){
            //递归调用构建子节点的方法
            treeNode = buildChildTree(treeNode ,nodeMaps,tLevel,nodeType);
            treeNodes.add(treeNode);
        }
        //需要先对返回的数据进行排序
        return Optional.ofNullable(treeNodes).map(Collection::stream).orElseGet(Stream::empty)
                .sorted(Comparator.comparing(treeNode -> Integer.valueOf(treeNode.get("ORDERINDEX").toString()))).collect(Collectors.toList());
    }

    /**
     * 递归创建子节点
     * @param node 父节点
     * @param nodeMaps 所有节点
     * @return 挂上children后的父节点
     */
    private static Map buildChildTree(Map node,List<Map> nodeMaps, String tLevel, String nodeType){
        List<Map> childList = new ArrayList<>();
        // A null or blank tLevel turns the level filter off and keeps every descendant; otherwise
        // tLevel and each entry's TLEVEL must parse as integers.
        if (null != tLevel && !tLevel.equals("")) {
            for (Map nodeMap : nodeMaps) {
                //1.层级不超过tLevel的节点直接作为子节点
                if (Integer.valueOf(tLevel) >= Integer.valueOf(String.valueOf(nodeMap.get("TLEVEL")))) {
                    // The two level tests exclude each other, so a matching child is added once;
                    // with tLevel "2", a TLEVEL 2 child is kept whatever its type, a TLEVEL 3
                    // child only if its nodeType equals nodeType.
                    if (nodeMap.get("PARENTID").equals(node.get("ID"))) {
                        childList.add(buildChildTree(nodeMap, nodeMaps, tLevel, nodeType));
                    }
                }
                //2.层级超过tLevel的节点只保留nodeType相符的子节点
                if (Integer.valueOf(tLevel) < Integer.valueOf(String.valueOf(nodeMap.get("TLEVEL")))
                        && String.valueOf(nodeMap.get("nodeType")).equals(nodeType)) {
                    if (nodeMap.get("PARENTID").equals(node.get("ID"))) {
                        childList.add(buildChildTree(nodeMap, nodeMaps, tLevel, nodeType));
                    }
                }
            }
            //是否还有子节点
            if (CollectionUtils.isNotEmpty(childList)) {
                //多一步sort操作,把树返回页面按ORDERINDEX正确排序
                List<Map> childNodesSort = Optional.ofNullable(childList).map(Collection::stream).orElseGet(Stream::empty)
                        .sorted(Comparator.comparing(childNodesOrigin -> Integer.valueOf(childNodesOrigin.get("ORDERINDEX").toString()))).collect(Collectors.toList());
                // Leaf nodes get no "children" key at all, rather than an empty list.
                node.put("children",childNodesSort);
            }
        }else {
            // PARENTID is matched with equals, so an ID and PARENTID of different types, such as
            // "5" and 5, never match, and a null PARENTID throws.
            for (Map nodeMap : nodeMaps) {
                //递归构建所有子节点
                if(nodeMap.get("PARENTID").equals(node.get("ID"))){
                    childList.add(buildChildTree(nodeMap,nodeMaps,tLevel,nodeType));
                }
            }
            //是否还有子节点
            if (CollectionUtils.isNotEmpty(childList)) {
                //多一步sort操作,把树返回页面按ORDERINDEX正确排序
                List<Map> childNodesSort = Optional.ofNullable(childList).map(Collection::stream).orElseGet(Stream::empty)
                        .sorted(Comparator.comparing(childNodesOrigin -> Integer.valueOf(childNodesOrigin.get("ORDERINDEX").toString()))).collect(Collectors.toList());
                node.put("children",childNodesSort);
            }
        }
        // The same map instance comes back, now carrying its sorted children.
        return node;
    }

    /**
     * 获取根节点map
     * @param nodeMaps 所有节点
     * @param rootSign 根节点的父id
     * @param rootNodeType 根节点的nodeType
     * @return 根节点列表
     */
    private static List<Map> getRootNode(List<Map> nodeMaps, String rootSign, String rootNodeType){
        List<Map> rootNodes = new ArrayList<>();
        for(Map nodeMap : nodeMaps){
            // A non-blank rootSign picks roots by parent id, narrowed by rootNodeType when that is
            // given too.
            if (null != rootSign && !rootSign.equals("")) {
                //同时指定了rootNodeType，则根节点取父id为rootSign且nodeType为rootNodeType的
                if (null != rootNodeType && !rootNodeType.equals("")) {
                    if (nodeMap.get("PARENTID").equals(rootSign) && nodeMap.get("nodeType").equals(rootNodeType)) {
                        rootNodes.add(nodeMap);
                    }
                }else {
                    if(nodeMap.get("PARENTID").equals(rootSign)){
                        rootNodes.add(nodeMap);
                    }
                }
            }else{//默认情况的根节点取nodeType为rootNodeType的
                // Without rootSign, the roots are the nodes whose nodeType equals rootNodeType,
                // whatever their PARENTID; each entry then needs a non-null nodeType.
                if(nodeMap.get("nodeType").equals(rootNodeType)) {
                    rootNodes.add(nodeMap);
                }
            }
        }
        return rootNodes;
    }

}
