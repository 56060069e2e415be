/*
 * Wraps attachment storage for a process's global key. Most methods pass straight through to the
 * shared JdbcDao instance, and a few derive values from the rows it returns. Attachment rows come
 * back as maps keyed by names such as "attachment_id" and "file_name". newAttachment builds an
 * unsaved map whose id continues the numbering of the last listed attachment, and createAttachment
 * then persists that map together with its bytes.
 */
package org.dranovex.bpmn.engine.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.bpmn.engine.persistence.JdbcDao;

public class AttachmentService {

	/**
	 * Set by the constructor and returned by getServiceManager; no other method here reads it.
	 */
	private ServiceManager serviceManager;

	public AttachmentService(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public List<Map<String, Object>> getAttachments(String globalKey) {
		return JdbcDao.getDao().getAttachments(globalKey);
	}

	public List<String> getAttachmentNames(String globalKey) {
		List<String> attachmentNames = new ArrayList<String>();
		for (Map<String, Object> attach : getAttachments(globalKey)) {
			// Each entry reads "id:name", e.g. "ATTACH_3:report.pdf"; a key missing from the row
			// shows as "null" through string concatenation.
			attachmentNames.add(attach.get("attachment_id") + ":" + attach.get("file_name"));
		}
		return attachmentNames;
	}

	public Map<String, Object> newAttachment(String globalKey, Long workItemId, String owner) {
		Map<String, Object> attachment = new HashMap<String, Object>();
		String pre = "ATTACH_";
		long next = 0;
		// The new id is the numeric suffix of the last listed id plus one: a last id "ATTACH_7"
		// gives "ATTACH_8", and no rows give "ATTACH_1". This relies on the DAO listing the
		// highest id last, and an id not shaped "ATTACH_<number>" makes parseLong throw
		// NumberFormatException.
		List<Map<String, Object>> attachments = getAttachments(globalKey);
		if (attachments.size() > 0) {
			next = Long.parseLong(
					((String) attachments.get(attachments.size() - 1).get("attachment_id")).substring(pre.length()));
		}
		next++;

		attachment.put("attachment_id", pre + next);
		attachment.put("global_key", globalKey);
		attachment.put("work_item_id", workItemId);
		attachment.put("owner", owner);
		// Nothing is persisted here; the map only reaches storage when passed to createAttachment.
		return attachment;
	}

	/**
	 * Returns the attachment content preceded by a 255-byte header holding
	 * "attachmentId:fileName".
	 */
	public byte[] getAttachmentBase64Content(String globalKey, String attachmentId,
			String fileName) {
		byte[] content = JdbcDao.getDao().getAttachmentBytes(globalKey, attachmentId);
		// The result is a fixed 255-byte header followed by the stored bytes, which are copied in
		// unencoded. The header holds the attachment id, ":" and the file name, in the platform
		// default charset, the name cut at the header's end. Unused header bytes stay zero.
		int headLen = 255;
		byte[] base64Content = new byte[content.length + headLen];
		int start = 0;
		System.arraycopy(content, 0, base64Content, headLen, content.length);
		byte[] attachmentIdBytes = attachmentId.getBytes();
		System.arraycopy(attachmentIdBytes, 0, base64Content, start, attachmentIdBytes.length);
		start += attachmentIdBytes.length;
		byte[] sepBytes = ":".getBytes();
		System.arraycopy(sepBytes, 0, base64Content, start, sepBytes.length);
		start += sepBytes.length;
		byte[] fileNameBytes = fileName.getBytes();
		// Only the file name is clipped to the header: with a 10-byte id, start is 11 and at most
		// 244 name bytes fit.
		System.arraycopy(fileNameBytes, 0, base64Content, start, Math.min(fileNameBytes.length, headLen - start));
		return base64Content;
	}

	public Long createAttachment(Map<String, Object> attachment, byte[] content) {
		return JdbcDao.getDao().createAttachment(attachment, content);
	}

	public void updateAttachment(Long id, String description) {
		JdbcDao.getDao().updateAttachment(id, description);
	}

	/**
	 * Removes every attachment under the global key, whereas deleteAttachment removes one row by
	 * its numeric id.
	 */
	public void deleteAttachments(String globalKey) {
		JdbcDao.getDao().deleteAttachments(globalKey);
	}

	public void deleteAttachment(Long id) {
		JdbcDao.getDao().deleteAttachment(id);
	}
	
	/**
	 * Reads content by numeric row id, while getAttachmentContent below looks it up by global key
	 * plus a string id such as "ATTACH_1".
	 */
	public byte[] getAttachmentContentById(Long id) {
		return JdbcDao.getDao().getAttachmentContent(id);
	}

	public byte[] getAttachmentContent(String globalKey, String attachmentId) {
		return JdbcDao.getDao().getAttachmentContent(globalKey, attachmentId);
	}

}
