package org.dranovex.bpmn.engine.ws;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.util.List;
import java.util.Map;

import org.dranovex.asaf.ASAFConfig;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.ws.SoapMap;
import org.dranovex.ws.WSUtils;
import org.dranovex.ws.YaoWebService;

@WebService(targetNamespace="http://ws.engine.bpmn.dranovex.org/")
public class EngineWS {
	private BPMEngine engine;
	private Endpoint endpoint;

	public EngineWS() {
		this.engine = BPMEngine.getEngine();
	}

	public EngineWS(BPMEngine engine) {
		this.engine = engine;
	}

	@WebMethod(exclude = true)
	public boolean isRunning() {
		return endpoint != null && endpoint.isPublished();
	}

	@WebMethod(exclude = true)
	public void start() {
		String portNumber = YaoWebService.getWebservicePort();
		if (portNumber == null)
			portNumber = ASAFConfig.getSetting("webservicePort", "1129");
		String address = "http://localhost:" + portNumber + "/dranovex/ws/EngineWS";
		System.out.println("EngineWS Publish Address: " + address);
		endpoint = Endpoint.publish(address, engine.getEngineWS());
	}

	@WebMethod(exclude = true)
	public void stop() {
		if (endpoint != null)
			endpoint.stop();
	}

	/* Repository Service */
	@WebResult(name = "result")
	public String testConnection() {
		return "success";
	}

	@WebResult(name = "definition")
	public List<SoapMap> getBPMNDefinitionListFromRepo() {
		return WSUtils.convertToSoapMapList(engine.getRepositoryService().getBPMNDefinitionListFromRepo());
	}

	@WebResult(name = "definitionContent")
	public byte[] getBPMNDefinitionContentFromRepo(Long id) {
		return engine.getRepositoryService().getBPMNDefinitionContentBytesFromRepo(id);
	}

	@WebResult(name = "definitionContent")
	public byte[] getBPMNDefinitionContent(Long id) {
		return engine.getRepositoryService().getBPMNDefinitionContentBytes(id);
	}

	@WebResult(name = "importedElement")
	public List<SoapMap> getBPMNImportedElementListFromRepo(Long id) {
		return WSUtils.convertToSoapMapList(engine.getRepositoryService().getBPMNImportedElementListFromRepo(id));
	}

	@WebResult(name = "importedElement")
	public List<SoapMap> getBPMNImportedElementList(Long id) {
		return WSUtils.convertToSoapMapList(engine.getRepositoryService().getBPMNImportedElementList(id));
	}

	@WebResult(name = "importedElementContent")
	public byte[] getBPMNImportedElementContent(Long definitionId, String fileName) {
		return engine.getRepositoryService().getBPMNImportedElementContentBytes(definitionId, fileName);
	}
	
	@WebResult(name = "defId")
	public Long createDefinition(Map<String, Object> map) {
		return engine.getRepositoryService().createDefinition(WSUtils.convertToHashMap(map));
	}

	public void deleteDefinition(Long id) {
		engine.getRepositoryService().deleteDefinition(id);
	}

	public void updateDefinition(Long id, byte[] bytes) {
		engine.getRepositoryService().updateDefinition(id, bytes);
	}

	/* Process Service */
	@WebResult(name = "processInstanceId")
	public Long startProcesses(Map<String, Object> map) {
		return engine.getProcessService().startProcesses(WSUtils.convertToHashMap(map));
	}

	public void stopProcesses(String processInstanceId, String topCallType) {
		engine.getProcessService().stopProcesses(processInstanceId, topCallType);
	}
	
	@WebResult(name = "processInstance")
	public List<SoapMap> getProcessInstanceList(String processName) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getProcessInstanceList(processName));
	}

	@WebResult(name = "processInstance")
	public List<SoapMap> getProcessInstances(String processName, String operation) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getProcessInstances(processName, operation));
	}

	@WebResult(name = "processInstance")
	public Map<String, Object> getProcessInstance(String condition, String processName, String key) {
		return engine.getProcessService().getProcessInstance(condition, processName, key);
	}

	@WebResult(name = "processInstance")
	public Map<String, Object> getProcessInstanceById(Long processInstanceId) {
		return engine.getProcessService().getProcessInstanceById(processInstanceId);
	}

	public void deleteProcessInstance(Long processInstanceId) {
		engine.getProcessService().deleteProcessInstance(processInstanceId);
	}

	@WebResult(name = "data")
	public List<SoapMap> getProcessInstanceData(Long processInstanceId) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getProcessInstanceData(processInstanceId));
	}

	@WebResult(name = "data")
	public List<SoapMap> getGlobalProcessInstanceData(String name) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getGlobalProcessInstanceData(name));
	}

	public void deleteGlobaProcessInstanceData(String name) {
		engine.getProcessService().deleteGlobaProcessInstanceData(name);
	}

	/* Worklist Service */
	@WebResult(name = "workItem")
	public List<SoapMap> getWorkList(String performer, String accountId) {
		return WSUtils.convertToSoapMapList(engine.getWorklistService().getWorkList(performer, accountId));
	}

	@WebResult(name = "owner")
	public List<SoapMap> getWorkItemOwners(String workItemId, String sign) {
		return WSUtils.convertToSoapMapList(engine.getWorklistService().getWorkItemOwners(workItemId, sign));
	}

	public void completeWorkItem(Map<String, Object> map) throws Exception {
		engine.getWorklistService().completeWorkItem(WSUtils.convertToHashMap(map));
	}

	/* Activity Service */
	@WebResult(name = "data")
	public String getActivityInstanceData(Long activityInstanceId, String dataId) {
		return (String) engine.getActivityService().getActivityInstanceData(activityInstanceId, dataId, false);
	}

	@WebResult(name = "data")
	public byte[] getActivityInstanceDataBytes(Long activityInstanceId, String dataId) {
		return (byte[]) engine.getActivityService().getActivityInstanceData(activityInstanceId, dataId, true);
	}

	@WebResult(name = "data")
	public List<SoapMap> getActivityInstanceDataList(Long activityInstanceId, String dataId) {
		return WSUtils.convertToSoapMapList(engine.getActivityService().getActivityInstanceDataList(activityInstanceId, dataId));
	}

	public void updateActivityInstanceData(Long activityInstanceId, String dataId, String dataValue, boolean inList) {
		engine.getActivityService().updateActivityInstanceData(activityInstanceId, dataId, dataValue, inList, false);
	}

	@WebResult(name = "activityId")
	public List<String> getActiveActivities(Long processInstanceId) {
		return engine.getActivityService().getActiveActivities(processInstanceId);
	}

	@WebResult(name = "activityInstance")
	public Map<String, Object> getActivityInstance(Long activityInstanceId, String activityIdOrInstanceName) {
		return engine.getActivityService().getActivityInstance(activityInstanceId, activityIdOrInstanceName);
	}

	/* Attachment Service */
	@WebResult(name = "attachment")
	public Map<String, Object> newAttachment(String name, Long processInstanceId, String destPath) {
		return engine.getAttachmentService().newAttachment(name, processInstanceId, destPath);
	}

	@WebResult(name = "attachId")
	public Long createAttachment(Map<String, Object> map, byte[] bytes) {
		return engine.getAttachmentService().createAttachment(WSUtils.convertToHashMap(map), bytes);
	}

	@WebResult(name = "attachment")
	public List<SoapMap> getAttachments(String processInstanceId) {
		return WSUtils.convertToSoapMapList(engine.getAttachmentService().getAttachments(processInstanceId));
	}

	@WebResult(name = "attachment")
	public List<String> getAttachmentNames(String processInstanceId) {
		return engine.getAttachmentService().getAttachmentNames(processInstanceId);
	}

	public void updateAttachment(Long attachmentId, String name) {
		engine.getAttachmentService().updateAttachment(attachmentId, name);
	}

	public void deleteAttachments(String processInstanceId) {
		engine.getAttachmentService().deleteAttachments(processInstanceId);
	}

	public void deleteAttachment(Long attachmentId) {
		engine.getAttachmentService().deleteAttachment(attachmentId);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentContentById(Long attachmentId) {
		return engine.getAttachmentService().getAttachmentContentById(attachmentId);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentContent(String processInstanceId, String name) {
		return engine.getAttachmentService().getAttachmentContent(processInstanceId, name);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentBase64Content(String processInstanceId, String name, String tmpPath) {
		return engine.getAttachmentService().getAttachmentBase64Content(processInstanceId, name, tmpPath);
	}

}
