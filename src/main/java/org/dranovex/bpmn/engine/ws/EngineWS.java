/*
 * Exposes the BPM engine as a SOAP web service: each operation forwards its arguments to one of
 * the engine's repository, process, worklist, activity or attachment services and returns what
 * that service gives back. Map lists coming back are converted to SoapMap lists through WSUtils,
 * and incoming maps pass through WSUtils.convertToHashMap before any service sees them. The start,
 * stop and isRunning methods are excluded from the service contract and manage a standalone
 * Endpoint on localhost; isRunning can only report true after start, and stop acts only on an
 * endpoint that start has set.
 */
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
	/**
	 * Engine whose services back every operation; set once by a constructor and never replaced in
	 * this class.
	 */
	private BPMEngine engine;
	/**
	 * Standalone endpoint set by start; it stays null until then, which isRunning and stop both
	 * check.
	 */
	private Endpoint endpoint;

	/**
	 * Binds to the shared engine from BPMEngine.getEngine(); a public no-argument constructor lets
	 * the JAX-WS runtime create the class itself.
	 */
	public EngineWS() {
		this.engine = BPMEngine.getEngine();
	}

	/**
	 * Binds to a caller-supplied engine instead of the shared one.
	 */
	public EngineWS(BPMEngine engine) {
		this.engine = engine;
	}

	/**
	 * Excluded from the service contract like start and stop; true only after start has set an
	 * endpoint that still reports itself published.
	 */
	@WebMethod(exclude = true)
	public boolean isRunning() {
		return endpoint != null && endpoint.isPublished();
	}

	@WebMethod(exclude = true)
	public void start() {
		// The port comes from YaoWebService first, falling back to the configured setting under
		// KEY_WEB_SERVICE_PORT with DEFAULT_WEB_SERVICE_PORT passed as its default.
		String portNumber = YaoWebService.getWebservicePort();
		if (portNumber == null)
			portNumber = ASAFConfig.getSetting(YaoWebService.KEY_WEB_SERVICE_PORT, YaoWebService.DEFAULT_WEB_SERVICE_PORT);
		String address = "http://localhost:" + portNumber + "/dranovex/ws/EngineWS";
		System.out.println("EngineWS Publish Address: " + address);
		// The published implementor is whatever engine.getEngineWS() returns, not necessarily this
		// instance; a second call overwrites the field, and stop then reaches only the newest
		// endpoint.
		endpoint = Endpoint.publish(address, engine.getEngineWS());
	}

	@WebMethod(exclude = true)
	public void stop() {
		// Does nothing if start has never run; the field is kept afterwards, so isRunning follows
		// the stopped endpoint's own state.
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
		// Each map in the service's list becomes a SoapMap through WSUtils, the form every
		// map-list operation here returns.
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
	public byte[] getBPMNImportedElementContent(Long definitionId, String namespace) {
		return engine.getRepositoryService().getBPMNImportedElementContentBytes(definitionId, namespace);
	}
	
	@WebResult(name = "defId")
	public Long createDefinition(Map<String, Object> map) {
		// The incoming map is converted by WSUtils before the repository service sees it; the same
		// step comes before every service call below that takes a map.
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

	public void stopProcesses(String globalKey, String state) {
		engine.getProcessService().stopProcesses(globalKey, state);
	}
	
	@WebResult(name = "processInstance")
	public List<SoapMap> getProcessInstanceList(String state) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getProcessInstanceList(state));
	}

	@WebResult(name = "processInstance")
	public List<SoapMap> getProcessInstances(String globalKey, String state) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getProcessInstances(globalKey, state));
	}

	@WebResult(name = "processInstance")
	public Map<String, Object> getProcessInstance(String processId, String namespace, String globalKey) {
		return engine.getProcessService().getProcessInstance(processId, namespace, globalKey);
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
	public List<SoapMap> getGlobalProcessInstanceData(String globalKey) {
		return WSUtils.convertToSoapMapList(engine.getProcessService().getGlobalProcessInstanceData(globalKey));
	}

	public void deleteGlobaProcessInstanceData(String globalKey) {
		engine.getProcessService().deleteGlobalProcessInstanceData(globalKey);
	}

	/* Worklist Service */
	@WebResult(name = "workItem")
	public List<SoapMap> getWorkList(String state, String owner) {
		return WSUtils.convertToSoapMapList(engine.getWorklistService().getWorkList(state, owner));
	}

	@WebResult(name = "owner")
	public List<SoapMap> getWorkItemOwners(String state, String owner) {
		return WSUtils.convertToSoapMapList(engine.getWorklistService().getWorkItemOwners(state, owner));
	}

	/**
	 * The only operation that declares a checked exception; whatever the worklist service throws
	 * passes on to the SOAP runtime, which reports it to the caller as a fault.
	 */
	public void completeWorkItem(Map<String, Object> map) throws Exception {
		engine.getWorklistService().completeWorkItem(WSUtils.convertToHashMap(map));
	}

	/* Activity Service */
	@WebResult(name = "data")
	public String getActivityInstanceData(Long activityInstanceId, String dataId) {
		// Passes false as the last argument and casts the result to String, while
		// getActivityInstanceDataBytes passes true and casts to byte[]; if the service returns any
		// other type the cast throws ClassCastException.
		return (String) engine.getActivityService().getActivityInstanceData(activityInstanceId, dataId, false);
	}

	@WebResult(name = "data")
	public byte[] getActivityInstanceDataBytes(Long activityInstanceId, String dataId) {
		return (byte[]) engine.getActivityService().getActivityInstanceData(activityInstanceId, dataId, true);
	}

	@WebResult(name = "data")
	public List<SoapMap> getActivityInstanceDataList(Long processInstanceId, String activityId) {
		return WSUtils.convertToSoapMapList(engine.getActivityService().getActivityInstanceDataList(processInstanceId, activityId));
	}

	public void updateActivityInstanceData(Long activityInstanceId, String dataId, String dataValue, boolean isXml) {
		// The trailing false is fixed, so SOAP callers cannot set that flag; isXml is passed
		// through unchanged.
		engine.getActivityService().updateActivityInstanceData(activityInstanceId, dataId, dataValue, isXml, false);
	}

	@WebResult(name = "activityId")
	public List<String> getActiveActivities(Long processInstanceId) {
		// String lists need no SoapMap conversion and go back exactly as the service returns them.
		return engine.getActivityService().getActiveActivities(processInstanceId);
	}

	@WebResult(name = "activityInstance")
	public Map<String, Object> getActivityInstance(Long processInstanceId, String activityId) {
		return engine.getActivityService().getActivityInstance(processInstanceId, activityId);
	}

	/* Attachment Service */
	@WebResult(name = "attachment")
	public Map<String, Object> newAttachment(String globalKey, Long workItemId, String owner) {
		return engine.getAttachmentService().newAttachment(globalKey, workItemId, owner);
	}

	@WebResult(name = "attachId")
	public Long createAttachment(Map<String, Object> map, byte[] bytes) {
		return engine.getAttachmentService().createAttachment(WSUtils.convertToHashMap(map), bytes);
	}

	@WebResult(name = "attachment")
	public List<SoapMap> getAttachments(String globalKey) {
		return WSUtils.convertToSoapMapList(engine.getAttachmentService().getAttachments(globalKey));
	}

	@WebResult(name = "attachment")
	public List<String> getAttachmentNames(String globalKey) {
		return engine.getAttachmentService().getAttachmentNames(globalKey);
	}

	public void updateAttachment(Long id, String description) {
		engine.getAttachmentService().updateAttachment(id, description);
	}

	public void deleteAttachments(String globalKey) {
		engine.getAttachmentService().deleteAttachments(globalKey);
	}

	public void deleteAttachment(Long id) {
		engine.getAttachmentService().deleteAttachment(id);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentContentById(Long id) {
		return engine.getAttachmentService().getAttachmentContentById(id);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentContent(String globalKey, String attachmentId) {
		return engine.getAttachmentService().getAttachmentContent(globalKey, attachmentId);
	}

	@WebResult(name = "attachmentContent")
	public byte[] getAttachmentBase64Content(String globalKey, String attachmentId, String fileName) {
		return engine.getAttachmentService().getAttachmentBase64Content(globalKey, attachmentId, fileName);
	}

}
