/*
 * Inserts an existing user task into a BPMN model, either after a previous node or before a next
 * node, and then redraws the diagram to make room for it. graphGenerator first has
 * generatorSequence rewire the sequence flows around the task. It then walks forward from the next
 * node with traverseForwardFromElement to collect the downstream elements and flows. The location,
 * label and waypoints of every collected item move 185 units to the right, and the task and its
 * one new flow are placed in the gap. All changes are made in place on the model's objects and
 * maps, so the rewiring must run before the walk, which follows the new links.
 */
package org.flowable.image.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.flowable.bpmn.model.Artifact;
import org.flowable.bpmn.model.Association;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.UserTask;

/**
 * 默认流程图生成器工具
 */
public class DefaultProcessGraphGeneratorUtils {
   
    /**
     * Precondition: the three ids must resolve in the main process, searching into subprocesses,
     * and currentNodeId must name a UserTask already in the model, or the casts and later calls
     * fail. With after true the task goes after preNodeId, otherwise before nextNodeId;
     * isContainer chooses where the new flow is stored.
     */
    public static void graphGenerator(BpmnModel bpmnModel, String preNodeId, String nextNodeId, String currentNodeId, boolean after, boolean isContainer) {
        org.flowable.bpmn.model.Process process = bpmnModel.getMainProcess();
        FlowNode preNodeElement = (FlowNode) process.getFlowElement(preNodeId, true);
        FlowNode nextNodeElement = (FlowNode) process.getFlowElement(nextNodeId, true);
        UserTask newMultiInstanceUserTask = (UserTask) process.getFlowElement(currentNodeId, true);
        //流程图主干调整
        generatorSequence(bpmnModel, after, preNodeElement, newMultiInstanceUserTask, nextNodeElement, isContainer);
        //递归流程元素
        Set<String> sequenceFlowSet = new LinkedHashSet<>();
        Set<String> flowElementSet = new LinkedHashSet<>();
        // The walk adds each flow it follows to sequenceFlowSet, so that set already holds the
        // downstream flows before the loop below extends it. The returned list can name an element
        // twice when two flows lead into it, such as a joining gateway; flowElementSet drops those
        // repeats and keeps visit order.
        List<FlowElement> flowElementList = traverseForwardFromElement(nextNodeElement, sequenceFlowSet, null);
        //流程图坐标属性调整
        //数据关联点
        Map<String, List<Association>> associationMap = new HashMap<>(); 
        // Groups associations by source id so each visited element can pull in the artifacts
        // attached to it, which then move with it.
        Collection<Artifact> artifacts = process.getArtifacts();
        for (Artifact artifact : artifacts) {
            if (artifact instanceof Association) {
                Association association = (Association)artifact;
                String sourceRef = association.getSourceRef();
                associationMap.computeIfAbsent(sourceRef, key -> new ArrayList<>()).add(association);
            }
        }
        //默认偏移量185
        double xDiff = 185d;
        // The walk records only outgoing flows, so the incoming flows of each reached gateway are
        // added here, letting flows that join the moved part from elsewhere shift with it.
        for (FlowElement element : flowElementList) {
            if (element instanceof Gateway) {
                Gateway gateway = (Gateway) element;
                List<SequenceFlow> incomingFlows = gateway.getIncomingFlows();
                for(SequenceFlow flow : incomingFlows) {
                    sequenceFlowSet.add(flow.getId());
                }
            }
            // Association ids go into the flow set and their target ids into the element set, so
            // both the line and the attached artifact move.
            flowElementSet.add(element.getId());
            //添加关联点
            for (Association association : associationMap.getOrDefault(element.getId(), List.of())) {
                sequenceFlowSet.add(association.getId());
                flowElementSet.add(association.getTargetRef());
            }
            
        }
        if (after) {
            // The flows the new task took over from the previous node start at its right side now,
            // so those into shifted elements move with them.
            for (SequenceFlow flow : newMultiInstanceUserTask.getOutgoingFlows()) {
                if (flowElementSet.contains(flow.getTargetRef())) {
                    sequenceFlowSet.add(flow.getId());
                }
            }
        }
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        // For example, an element at x 400 ends at 585; ids with no entry in the location map are
        // skipped.
        for (String elementId : flowElementSet) {
            GraphicInfo locationGraphicInfo = locationMap.get(elementId);
            if (locationGraphicInfo != null) {
                //位置偏移
                locationGraphicInfo.setX(locationGraphicInfo.getX() + xDiff);
            }
        }
        // Label keys can be element ids or flow ids, so a label moves if its id is in either set.
        Map<String, GraphicInfo> labelLocationMap = bpmnModel.getLabelLocationMap();
        for (String labelLocationId : labelLocationMap.keySet()) {
            GraphicInfo labelLocationGraphicInfo = labelLocationMap.get(labelLocationId);
            // Only the labels of the shifted elements and flows move with them.
            if (flowElementSet.contains(labelLocationId) || sequenceFlowSet.contains(labelLocationId)) {
                labelLocationGraphicInfo.setX(labelLocationGraphicInfo.getX() + xDiff);
            }
        }
        // Every waypoint of a collected flow moves by the same amount, which keeps the line's
        // shape. The flow made by generatorSequence gets its waypoints only further down, so it is
        // not shifted here.
        Map<String, List<GraphicInfo>> flowLocationMap = bpmnModel.getFlowLocationMap();
        for (String sequenceId : sequenceFlowSet) {
            List<GraphicInfo> flowGraphicInfoList = flowLocationMap.get(sequenceId);
            if (flowGraphicInfoList != null) {
                for (GraphicInfo flowGraphicInfo : flowGraphicInfoList) {
                    flowGraphicInfo.setX(flowGraphicInfo.getX() + xDiff);
                }
            }
        }
        //添加新增用户节点流程图信息坐标属性
        if (after) {
            // The task takes the slot 185 to the right of the previous node: for a previous node
            // at x 200 it goes to 385 with the sizes 80 and 100, at the previous node's y.
            GraphicInfo elementGraphicInfo = bpmnModel.getGraphicInfo(preNodeElement.getId());
            GraphicInfo newMultiInstanceUserTaskGraphicInfo = new GraphicInfo(elementGraphicInfo.getX() + xDiff, elementGraphicInfo.getY(), 80.0d, 100.0d);
            bpmnModel.addGraphicInfo(newMultiInstanceUserTask.getId(), newMultiInstanceUserTaskGraphicInfo);
            // get(0) is the single flow generatorSequence made from the previous node to the task;
            // for a previous node at 200 it runs from 300 to 385.
            bpmnModel.addFlowGraphicInfoList(newMultiInstanceUserTask.getIncomingFlows().get(0).getId(), createWayPoints(elementGraphicInfo.getX() + 100d , elementGraphicInfo.getY(), newMultiInstanceUserTaskGraphicInfo.getX(), newMultiInstanceUserTaskGraphicInfo.getY()));
        } else {
            // The next node has already moved 185 to the right, so subtracting 185 puts the task
            // where the next node was: a next node at 400 is now at 585, the task lands at 400,
            // and its outgoing flow runs from 500 to 585. The old incoming flows now end at the
            // task but are not collected, since the next node's incoming list holds only the new
            // flow, so they keep ending at that original x.
            GraphicInfo elementGraphicInfo = bpmnModel.getGraphicInfo(nextNodeElement.getId());
            GraphicInfo newMultiInstanceUserTaskGraphicInfo = new GraphicInfo(elementGraphicInfo.getX() - xDiff, elementGraphicInfo.getY(), 80.0d, 100.0d);
            bpmnModel.addGraphicInfo(newMultiInstanceUserTask.getId(), newMultiInstanceUserTaskGraphicInfo);
            // get(0) is the flow from the task to the next node made by generatorSequence.
            bpmnModel.addFlowGraphicInfoList(newMultiInstanceUserTask.getOutgoingFlows().get(0).getId(), createWayPoints(newMultiInstanceUserTaskGraphicInfo.getX() + 100d , newMultiInstanceUserTaskGraphicInfo.getY(), elementGraphicInfo.getX(), elementGraphicInfo.getY()));
        }
    }
  
    /** 
    * 流程图按照正常顺序串联
    *
    * @param bpmnModel 流程图模型
    * @param after 后增加
    * @param preNodeElement 之前节点元素
    * @param newMultiInstanceUserTask 当前节点元素
    * @param nextNodeElement 之后节点元素
    */ 
    private static void generatorSequence(BpmnModel bpmnModel, boolean after, FlowNode preNodeElement, UserTask newMultiInstanceUserTask, FlowNode nextNodeElement, boolean isContainer) {
        // The task takes over every outgoing flow of the previous node by re-sourcing it, and the
        // previous node keeps only a new flow to the task.
        if (after) { //后增加
            List<SequenceFlow> outgoingFlows = preNodeElement.getOutgoingFlows();
            for (SequenceFlow flow : outgoingFlows) {
                flow.setSourceRef(newMultiInstanceUserTask.getId());
                flow.setSourceFlowElement(newMultiInstanceUserTask);
            }
            //新增连接线
            SequenceFlow newFlow = new SequenceFlow();
            // The id is the fixed prefix plus 8 random letters and digits.
            newFlow.setId("SequenceFlow_Dynamic_" + RandomStringUtils.randomAlphanumeric(8));
            newFlow.setSourceRef(preNodeElement.getId());
            newFlow.setSourceFlowElement(preNodeElement);
            newFlow.setTargetRef(newMultiInstanceUserTask.getId());
            newFlow.setTargetFlowElement(newMultiInstanceUserTask);
            // With isContainer the flow is stored in the parent container of the next node, in
            // both modes; otherwise it goes to the main process.
            if (isContainer) {
                //在子流程中时，连接线添加到之后节点所在的子流程
                nextNodeElement.getParentContainer().addFlowElement(newFlow);
            } else {
                bpmnModel.getMainProcess().addFlowElement(newFlow);
            }
            // These setters replace the links rather than append to them, and Arrays.asList gives
            // fixed-size lists, so code that later adds flows here must set a new list. The task's
            // former incoming and outgoing lists are overwritten.
            preNodeElement.setOutgoingFlows(Arrays.asList(newFlow));
            newMultiInstanceUserTask.setIncomingFlows(Arrays.asList(newFlow));
            newMultiInstanceUserTask.setOutgoingFlows(outgoingFlows);
        } else {
            // Mirrors the after case: every flow into the next node is retargeted to the task, and
            // a new flow joins the task to the next node.
            List<SequenceFlow> incomingFlows = nextNodeElement.getIncomingFlows();
            for (SequenceFlow flow : incomingFlows) {
                flow.setTargetRef(newMultiInstanceUserTask.getId());
                flow.setTargetFlowElement(newMultiInstanceUserTask);
            }
            //新增连接线
            SequenceFlow newFlow = new SequenceFlow();
            newFlow.setId("SequenceFlow_Dynamic_" + RandomStringUtils.randomAlphanumeric(8));
            newFlow.setSourceRef(newMultiInstanceUserTask.getId());
            newFlow.setSourceFlowElement(newMultiInstanceUserTask);
            newFlow.setTargetRef(nextNodeElement.getId());
            newFlow.setTargetFlowElement(nextNodeElement);
            if (isContainer) {
                //在子流程中时，连接线添加到之后节点所在的子流程
                nextNodeElement.getParentContainer().addFlowElement(newFlow);
            } else {
                bpmnModel.getMainProcess().addFlowElement(newFlow);
            }
            // The task reuses the next node's original incoming list, which now holds only
            // retargeted flows, and the next node is left with the new flow alone.
            newMultiInstanceUserTask.setIncomingFlows(incomingFlows);
            newMultiInstanceUserTask.setOutgoingFlows(Arrays.asList(newFlow));
            nextNodeElement.setIncomingFlows(Arrays.asList(newFlow));
        }
    }
  
    /**
    * 连接线坐标
    *
    * @param x1 源头x坐标
    * @param y1 源头y坐标
    * @param x2 目标x坐标
    * @param y2 目标y坐标
    * @return 连接线坐标集合
    */
    private static List<GraphicInfo> createWayPoints(double x1, double y1, double x2, double y2) {
        // A straight two-point line from source to target, which the caller stores as the flow's
        // waypoints.
        List<GraphicInfo> wayPoints = new ArrayList<>();
        wayPoints.add(new GraphicInfo(x1, y1));
        wayPoints.add(new GraphicInfo(x2, y2));
        return wayPoints;
    }

    /**
    * 递归源节点
    *
    * @param source 源节点
    * @param hasSequenceFlow 连接线
    * @param visitedElements 节点
    * @return 节点集合
    */
    private static List<FlowElement> traverseForwardFromElement(FlowElement source, Set<String> hasSequenceFlow, List<FlowElement> visitedElements) {
        // graphGenerator passes in its own sequenceFlowSet, so the flows marked during the walk
        // are also its output; both arguments are shared by every recursive call.
        hasSequenceFlow = hasSequenceFlow == null ? new HashSet<>() : hasSequenceFlow;
        visitedElements = visitedElements == null ? new ArrayList<>(): visitedElements;

        // An element is appended on each visit, so one reached by several unmarked flows appears
        // several times.
        visitedElements.add(source);
        // The walk stops at an end event without reading its outgoing flows.
        if (source instanceof EndEvent) {
          return visitedElements;
        }
        //如果是子流程
        if (source instanceof SubProcess) {
          SubProcess subProcess = (SubProcess) source;
          Collection<FlowElement> subProcessElements = subProcess.getFlowElements();
          // A subprocess is entered at its first StartEvent in collection order, or else its first
          // element, and its contents are walked with the same sets before its own outgoing flows
          // are followed; an empty subprocess is not entered.
          if (subProcessElements != null && !subProcessElements.isEmpty()) {
            FlowElement startElement = null;
            for (FlowElement element : subProcessElements) {
              if (element instanceof StartEvent) {
                startElement = element;
                break;
              }
            }
            if (startElement == null) {
                // 如果没有StartEvent，取第一个元素作为开始元素
                startElement = subProcessElements.iterator().next();
            }
            //递归子流程里面的元素
            traverseForwardFromElement(startElement, hasSequenceFlow, visitedElements);
          }
        }
        List<SequenceFlow> outgoingFlows = getElementOutgoingFlows(source);
        if (outgoingFlows == null || outgoingFlows.isEmpty()) {
            return visitedElements;
        }
        // Depth-first: each flow is marked before recursing, so a loop back to an earlier element
        // stops at the already-marked flow, and recursion depth grows with the longest unmarked
        // path.
        for (SequenceFlow sequenceFlow : outgoingFlows) {
            //如果已经访问到了SequenceFlow，那么就忽略它(处理下一个)
            if (hasSequenceFlow.contains(sequenceFlow.getId())) {
                continue;
            }
            //访问到SequenceFlow就把它放到已拜访集合
            hasSequenceFlow.add(sequenceFlow.getId());
            //获取下一个元素继续递归
            FlowElement targetElement = sequenceFlow.getTargetFlowElement();
            // A flow whose target object is unset stays marked but leads nowhere.
            if (targetElement != null) {
                traverseForwardFromElement(targetElement, hasSequenceFlow, visitedElements);
            }
        }
        return visitedElements;
    }
    
    /**
     * Returns a FlowNode's outgoing flows and null for any other element, which the walk treats as
     * having no outgoing flows.
     */
    private static List<SequenceFlow> getElementOutgoingFlows(FlowElement source) {
        List<SequenceFlow> sequenceFlows = null;
        if (source instanceof FlowNode) {
            sequenceFlows = ((FlowNode) source).getOutgoingFlows();
        } else if (source instanceof Gateway) {
            sequenceFlows = ((Gateway) source).getOutgoingFlows();
        } else if (source instanceof SubProcess) {
            sequenceFlows = ((SubProcess) source).getOutgoingFlows();
        } else if (source instanceof StartEvent) {
            sequenceFlows = ((StartEvent) source).getOutgoingFlows();
        } else if (source instanceof EndEvent) {
            sequenceFlows = ((EndEvent) source).getOutgoingFlows();
        }
        return sequenceFlows;
    }
  
}
