/*
 * Command-line example that loads a BPMN file, adds a user task, runs graphGenerator to rewire and
 * lay out the diagram around it, and prints the resulting XML to standard output; the tests reuse
 * readModel and addUserTask.
 */
package org.flowable.image.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.UserTask;

/**
 * 示例：读取BPMN文件，新增用户节点，调用graphGenerator，输出新的BPMN XML
 * Arguments: file preNodeId nextNodeId newTaskId after isContainer
 */
public class GraphGeneratorExample {

    public static void main(String[] args) throws Exception {
        // Expects six arguments in the order file, pre, next, new task id, after, isContainer;
        // with fewer, the array access throws.
        BpmnModel bpmnModel = readModel(args[0]);
        boolean isContainer = Boolean.parseBoolean(args[5]);
        // Adds the task before graphGenerator runs, matching the order the tests use.
        addUserTask(bpmnModel, args[2], args[3], isContainer);
        DefaultProcessGraphGeneratorUtils.graphGenerator(bpmnModel, args[1], args[2], args[3], Boolean.parseBoolean(args[4]), isContainer);
        System.out.println(new String(new BpmnXMLConverter().convertToXML(bpmnModel), StandardCharsets.UTF_8));
    }

    static BpmnModel readModel(String file) throws Exception {
        // try-with-resources closes the file once the model is built, also when parsing throws.
        try (InputStream in = new FileInputStream(file)) {
            return new BpmnXMLConverter().convertToBpmnModel(XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8"));
        }
    }

    /** 调用方的职责：把新用户节点加入主流程，或加入之后节点所在的子流程 */
    static void addUserTask(BpmnModel bpmnModel, String nextNodeId, String newTaskId, boolean isContainer) {
        UserTask userTask = new UserTask();
        // The name mirrors the id, so the printed XML shows the task under its id.
        userTask.setId(newTaskId);
        userTask.setName(newTaskId);
        if (isContainer) {
            // Finds next recursively and adds the task to the container holding it, so a next
            // inside a subprocess puts the task in that subprocess.
            bpmnModel.getMainProcess().getFlowElement(nextNodeId, true).getParentContainer().addFlowElement(userTask);
        } else {
            bpmnModel.getMainProcess().addFlowElement(userTask);
        }
    }
}
