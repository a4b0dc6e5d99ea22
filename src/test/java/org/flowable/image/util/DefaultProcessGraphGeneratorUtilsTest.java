/*
 * Checks that DefaultProcessGraphGeneratorUtils.graphGenerator, run on the sample diagram after a
 * user task has been added, rewires sequence flows around that task and moves the diagram to make
 * room. Each test loads a fresh model, inserts "newTask" relative to a pre and a next node, then
 * compares flow sources and targets, container membership and the x coordinates of shapes, edge
 * end points and labels against the sample's original values. Elements after the insertion point
 * are expected to move right by 185, while upstream elements keep their coordinates.
 */
package org.flowable.image.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;

class DefaultProcessGraphGeneratorUtilsTest {

    /**
     * Relative path, resolved against the working directory, so the tests must run from the module
     * root.
     */
    private static final String SAMPLE = "src/test/resources/sample.bpmn";

    /**
     * Adds the task before calling the generator, the same order main uses; isContainer decides
     * whether the task lands in the main process or in next's parent container, and is also passed
     * on to the generator.
     */
    private static BpmnModel insert(BpmnModel model, String pre, String next, boolean after, boolean isContainer) {
        GraphGeneratorExample.addUserTask(model, next, "newTask", isContainer);
        DefaultProcessGraphGeneratorUtils.graphGenerator(model, pre, next, "newTask", after, isContainer);
        return model;
    }

    /**
     * The recursive lookup also finds the task when it was added inside a subprocess.
     */
    private static UserTask newTask(BpmnModel model) {
        return (UserTask) model.getMainProcess().getFlowElement("newTask", true);
    }

    private static double x(BpmnModel model, String id) {
        return model.getGraphicInfo(id).getX();
    }

    /**
     * Also checks the 100 by 80 size, so a placed or moved shape keeps its dimensions and only its
     * position changes.
     */
    private static void assertShape(BpmnModel model, String id, double x, double y) {
        GraphicInfo info = model.getGraphicInfo(id);
        assertEquals(x, info.getX());
        assertEquals(y, info.getY());
        assertEquals(100d, info.getWidth());
        assertEquals(80d, info.getHeight());
    }

    /**
     * Compares only the x of the first and last waypoint, enough to tell whether each end of the
     * edge moved with its shape.
     */
    private static void assertEdgeX(BpmnModel model, String flowId, double x1, double x2) {
        List<GraphicInfo> points = model.getFlowLocationGraphicInfo(flowId);
        assertEquals(x1, points.get(0).getX());
        assertEquals(x2, points.get(points.size() - 1).getX());
    }

    @Test
    void insertAfterRewiresOutgoingFlowsAndShiftsDownstream() throws Exception {
        BpmnModel model = insert(GraphGeneratorExample.readModel(SAMPLE), "apply", "approve", true, false);
        UserTask task = newTask(model);
        // Inserting after apply gives the task one new incoming flow with the generated id prefix,
        // while the existing flow2 now starts at the task.
        SequenceFlow newFlow = task.getIncomingFlows().get(0);
        assertTrue(newFlow.getId().startsWith("SequenceFlow_Dynamic_"));
        assertEquals("apply", newFlow.getSourceRef());
        // Looked up non-recursively, so the new flow must be registered directly on the main
        // process.
        assertSame(newFlow, model.getMainProcess().getFlowElement(newFlow.getId(), false));
        SequenceFlow flow2 = (SequenceFlow) model.getMainProcess().getFlowElement("flow2");
        assertEquals("newTask", flow2.getSourceRef());
        assertEquals(List.of(newFlow), ((FlowNode) model.getMainProcess().getFlowElement("apply")).getOutgoingFlows());
        assertEquals(List.of(flow2), task.getOutgoingFlows());
        // start and apply lie before the insertion point and keep their x; approve and end gain
        // 185, e.g. approve goes from 330 to 515.
        assertEquals(100d, x(model, "start"));
        assertEquals(180d, x(model, "apply"));
        assertEquals(330d + 185, x(model, "approve"));
        assertEquals(950d + 185, x(model, "end"));
        // flow3 is downstream, so both of its ends shift, while flow1 lies before apply and stays
        // at 130 to 180.
        assertEdgeX(model, "flow3", 430d + 185, 480d + 185);
        assertEdgeX(model, "flow2", 280d + 185, 330d + 185);
        assertEdgeX(model, "flow1", 130d, 180d);
        // The task takes apply's x plus 185, 180 + 185 = 365, at y 138.
        assertShape(model, "newTask", 180d + 185, 138d);
        // The new flow runs from apply's right edge, 180 + 100 = 280, to the task's left edge at
        // 365.
        assertEdgeX(model, newFlow.getId(), 280d, 365d);
    }

    @Test
    void insertBeforeRewiresIncomingFlowsAndPlacesTaskWhereNextStood() throws Exception {
        BpmnModel model = insert(GraphGeneratorExample.readModel(SAMPLE), "apply", "approve", false, false);
        UserTask task = newTask(model);
        SequenceFlow newFlow = task.getOutgoingFlows().get(0);
        assertEquals("approve", newFlow.getTargetRef());
        assertSame(newFlow, model.getMainProcess().getFlowElement(newFlow.getId(), false));
        SequenceFlow flow2 = (SequenceFlow) model.getMainProcess().getFlowElement("flow2");
        assertEquals("newTask", flow2.getTargetRef());
        assertEquals(List.of(flow2), task.getIncomingFlows());
        assertEquals(List.of(newFlow), ((FlowNode) model.getMainProcess().getFlowElement("approve")).getIncomingFlows());
        assertEquals(180d, x(model, "apply"));
        assertEquals(330d + 185, x(model, "approve"));
        // Inserted before approve, the task takes approve's old x of 330, and approve moves to
        // 515.
        assertShape(model, "newTask", 330d, 138d);
        // The new flow starts at the task's right edge, 330 + 100 = 430, and ends at approve's
        // shifted left edge, 515.
        assertEdgeX(model, newFlow.getId(), 430d, 515d);
    }

    @Test
    void insertInsideSubprocessPutsNewFlowIntoThatSubprocess() throws Exception {
        BpmnModel model = insert(GraphGeneratorExample.readModel(SAMPLE), "subStart", "review", true, true);
        SequenceFlow newFlow = newTask(model).getIncomingFlows().get(0);
        assertEquals("subStart", newFlow.getSourceRef());
        // The new flow belongs to the subprocess and is absent from the main process's top-level
        // elements.
        assertSame(model.getMainProcess().getFlowElement("sub"), newFlow.getParentContainer());
        assertFalse(model.getMainProcess().getFlowElements().contains(newFlow));
        assertEquals("newTask", ((SequenceFlow) model.getMainProcess().getFlowElement("subFlow1", true)).getSourceRef());
        // The subprocess shape itself stays at 570; only the elements after subStart inside it
        // shift by 185.
        assertEquals(570d, x(model, "sub"));
        assertEquals(680d + 185, x(model, "review"));
        assertEquals(830d + 185, x(model, "subEnd"));
        // The task is placed at subStart's x plus 185, 600 + 185 = 785, at y 163.
        assertShape(model, "newTask", 600d + 185, 163d);
    }

    @Test
    void shiftCarriesSubprocessContentsAndAnnotationAndSkipsElementsWithoutShape() throws Exception {
        // Removing gateway's shape and flow3's edge checks that the insertion still completes and
        // leaves elements without graphic info untouched.
        BpmnModel model = GraphGeneratorExample.readModel(SAMPLE);
        model.getLocationMap().remove("gateway");
        model.getFlowLocationMap().remove("flow3");
        insert(model, "apply", "approve", true, false);
        assertNull(model.getGraphicInfo("gateway"));
        // Here sub lies downstream of the insertion, so the subprocess shape and its inner nodes
        // and flows all move together by 185.
        assertEquals(570d + 185, x(model, "sub"));
        assertEquals(600d + 185, x(model, "subStart"));
        assertEquals(680d + 185, x(model, "review"));
        assertEdgeX(model, "subFlow1", 630d + 185, 680d + 185);
        // The text annotation note and its association move too, keeping their relative layout.
        assertEquals(330d + 185, x(model, "note"));
        assertEdgeX(model, "assoc", 380d + 185, 380d + 185);
        // flow5 keeps its length of 464, shifting from 500 to 964 into 685 to 1149.
        assertEdgeX(model, "flow5", 500d + 185, 964d + 185);
    }

    @Test
    void onlyLabelsOfShiftedElementsMove() throws Exception {
        BpmnModel model = insert(GraphGeneratorExample.readModel(SAMPLE), "apply", "approve", true, false);
        // Labels of the upstream flow1 and start keep their x, while the label of the shifted
        // flow4 moves from 525 to 710.
        assertEquals(135d, model.getLabelGraphicInfo("flow1").getX());
        assertEquals(100d, model.getLabelGraphicInfo("start").getX());
        assertEquals(525d + 185, model.getLabelGraphicInfo("flow4").getX());
    }
}
