/*
 * Reads and writes the BPMN engine's persistent state over plain JDBC, through one shared instance
 * that holds two connections: repoConn for the definition repository tables and conn for the
 * runtime tables. Definitions move from the repository into the runtime:
 * getBPMNDefinitionListFromRepo produces maps that createDefinition inserts, and createDefinition
 * also copies the definition's imported elements. Process instances, activity instances, their
 * data rows, work items, attachments, waiting nodes, waiting events and end points then live in
 * conn's tables. Each method prepares its own statement and copies result rows into HashMaps keyed
 * by lower-case names. When a SQLException is caught, the method prints the stack trace and falls
 * back to an empty list or map, null or an empty string. Both connections must be set before any
 * query runs.
 */
package org.dranovex.bpmn.engine.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.events.Escalation;
import org.dranovex.model.bpmn.elements.events.Event;
import org.dranovex.model.bpmn.elements.events.Signal;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.data.DataStore;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * A single instance, so every caller shares the two connections and the quote string stored here.
 */
public class JdbcDao {

	/**
	 * Created by getDao on its first call and never replaced afterwards.
	 */
	private static JdbcDao dao = null;

	/**
	 * conn serves the runtime tables and repoConn only the repository tables YAO_DEFINITIONS and
	 * YAO_DEFINITIONS_IMPORTED_ELEMENTS. Both are null until their setters run, and a query made
	 * before that fails with a NullPointerException that the SQLException handlers do not catch.
	 */
	private Connection conn, repoConn;

	/**
	 * Text concatenated on both sides of the EXTERNAL column name in every statement that names
	 * it, so the column can be quoted where a database needs that. With the default empty string
	 * the name goes in bare; setQuotes with a backtick turns it into `EXTERNAL`.
	 */
	private String quotes = "";
	
	/**
	 * Private, so getDao is the only way to obtain an instance.
	 */
	private JdbcDao() {
	}

	/**
	 * The first call creates the instance and later calls return that same object, whose
	 * connections are whatever the setters last stored.
	 */
	public static JdbcDao getDao() {
		if (dao == null) {
			dao = new JdbcDao();
		}
		return dao;
	}
	
	public Connection getConnection() {
		return conn;
	}
	
	public Connection getRepoConnection() {
		return repoConn;
	}

	/**
	 * Replaces the runtime connection without closing the one it held before.
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}
	
	public void setRepoConnection(Connection repoConn) {
		this.repoConn = repoConn;
	}

	/**
	 * Closes only the runtime connection and leaves repoConn open. A failure during close is
	 * ignored and the field is cleared either way. A second call therefore does nothing, and later
	 * queries need setConnection first.
	 */
	public void closeDBConnection() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
			}
			conn = null;
		}
	}

	/**
	 * Takes effect on statements prepared after the call, because each method concatenates the
	 * field into its SQL when it runs.
	 */
	public void setQuotes(String quotes) {
		this.quotes = quotes;
	}

	/**
	 * Lists the repository definitions whose HEAD flag is 1. The map keys match what
	 * createDefinition reads: REVISION is stored under version and the repository row ID under id,
	 * so a returned map can be passed to createDefinition as it is.
	 */
	public List<Map<String, Object>> getBPMNDefinitionListFromRepo() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Statement st = repoConn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT ID, DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION FROM YAO_DEFINITIONS WHERE HEAD = 1");
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("definition_id", rs.getString(2));
				String defName = rs.getString(3);
				// A null or empty DEF_NAME falls back to the DEF_ID string, so def_name ends up
				// null only when DEF_ID is null as well.
				if (defName == null || defName.isEmpty()) {
					defName = (String)map.get("definition_id");
				}
				map.put("def_name", defName);
				map.put("no_of_processes", rs.getInt(4));
				// The full definition content is loaded for every listed row, not only for the one
				// that is later used.
				map.put("def_content", rs.getBytes(5));
				map.put("author", rs.getString(6));
				map.put("comment", rs.getString(7));
				map.put("create_time", rs.getTimestamp(8));
				map.put("version", rs.getInt(9));
				list.add(map);
			}
		} catch (SQLException ex) {
			// Rows read before an error stay in the list, so a failure part-way returns a partial
			// result rather than an empty one.
			ex.printStackTrace();
		}
		return list;

	}

	/**
	 * Reads a repository definition's imported elements by MAIN_DEF_ID, which is the repository
	 * row ID that getBPMNDefinitionListFromRepo returns as id. A null definitionId fails to unbox
	 * and throws a NullPointerException outside the handler.
	 */
	public List<Map<String, Object>> getBPMNImportedElementsFromRepo(Long definitionId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = repoConn.prepareStatement("SELECT MAIN_DEF_ID,DEF_ID,DEF_NAME,NAMESPACE,LOCATION,TYPE,ELEMENT_CONTENT,CREATE_TIME FROM YAO_DEFINITIONS_IMPORTED_ELEMENTS WHERE MAIN_DEF_ID = ?")) {
			
			st.setLong(1, definitionId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("main_def_id", rs.getLong(1));
				map.put("definition_id", rs.getString(2));
				String defName = rs.getString(3);
				if (defName == null || defName.isEmpty()) {
					defName = (String)map.get("definition_id");
				}
				map.put("def_name", defName);
				map.put("namespace", rs.getString(4));
				map.put("location", rs.getString(5));
				map.put("type", rs.getString(6));
				map.put("element_content", rs.getBytes(7));
				map.put("create_time", rs.getTimestamp(8));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Same row shape as getBPMNImportedElementsFromRepo, but read from the runtime table. There
	 * the id column is DEFINITION_ID, and MAIN_DEF_ID holds the runtime id that createDefinition
	 * returned.
	 */
	public List<Map<String, Object>> getBPMNImportedElements(Long mainDefinitionId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT MAIN_DEF_ID,DEFINITION_ID,DEF_NAME,NAMESPACE,LOCATION,TYPE,ELEMENT_CONTENT,CREATE_TIME FROM YAO_DEFINITION_IMPORTED_ELEMENTS WHERE MAIN_DEF_ID = ?")) {
			
			st.setLong(1, mainDefinitionId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("main_def_id", rs.getLong(1));
				map.put("definition_id", rs.getString(2));
				String defName = rs.getString(3);
				if (defName == null || defName.isEmpty()) {
					defName = (String)map.get("definition_id");
				}
				map.put("def_name", defName);
				map.put("namespace", rs.getString(4));
				map.put("location", rs.getString(5));
				map.put("type", rs.getString(6));
				map.put("element_content", rs.getBytes(7));
				map.put("create_time", rs.getTimestamp(8));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the content of the first imported element of the runtime definition with this
	 * namespace, or null when none matches or the query fails.
	 */
	public byte[] getBPMNImportedElementContent(Long mainDefinitionId, String namespace) {
		byte[] content = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT ELEMENT_CONTENT FROM YAO_DEFINITION_IMPORTED_ELEMENTS WHERE MAIN_DEF_ID = ? AND NAMESPACE = ?")) {
			
			st.setLong(1, mainDefinitionId);
			st.setString(2, namespace);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				content = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Looks the definition up by its repository row ID, not by the DEF_ID string. Null means there
	 * is no such row or the query failed.
	 */
	public byte[] getBPMNDefinitionContentFromRepo(Long definitionId) {
		byte[] content = null;
		try (PreparedStatement st = repoConn.prepareStatement("SELECT DEF_CONTENT FROM YAO_DEFINITIONS WHERE ID = ?")) {

			st.setLong(1, definitionId);

			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				content = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return content;

	}
	
	/**
	 * Runtime counterpart that reads YAO_DEFINITION by the generated id returned from
	 * createDefinition.
	 */
	public byte[] getBPMNDefinitionContent(Long definitionId) {
		byte[] content = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT DEF_CONTENT FROM YAO_DEFINITION WHERE ID = ?")) {
			
			st.setLong(1, definitionId);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				content = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return content;

	}

	/**
	 * Inserts a definition into the runtime table and then copies its imported elements. defMap
	 * needs Integer values under no_of_processes and version, because a missing one fails to
	 * unbox. Its id entry must be the repository ID, which createImportedElements uses to find the
	 * elements to copy.
	 */
	public Long createDefinition(Map<String, Object> defMap) {
		Long newDefId = null;
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_DEFINITION(DEFINITION_ID,DEF_NAME,NO_OF_PROCESSES,DEF_CONTENT,AUTHOR,COMMENT,CREATE_TIME,VERSION) VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setString(1, (String)defMap.get("definition_id"));
			st.setString(2, (String)defMap.get("def_name"));
			st.setInt(3, (Integer)defMap.get("no_of_processes"));
			st.setBytes(4, (byte[])defMap.get("def_content"));
			st.setString(5, (String)defMap.get("author"));
			st.setString(6, (String)defMap.get("comment"));
			st.setTimestamp(7, (Timestamp)(defMap.get("create_time")));
			st.setInt(8, (Integer)defMap.get("version"));
			st.execute();
			
			// The generated ID becomes both the return value and MAIN_DEF_ID of the copied
			// elements; it stays null if the driver returns no key.
			ResultSet rs = st.getGeneratedKeys();
			if (rs.next()) {
			   newDefId = rs.getLong(1);
			}
			
			// Runs only after the definition row was inserted, because a SQLException above jumps
			// straight to the handler.
			createImportedElements(newDefId, (Long)defMap.get("id"));
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newDefId;
	}
	
	/**
	 * Reads the repository elements of defId through repoConn and inserts each one under newDefId
	 * through conn. One prepared statement is reused, with its parameters set again for each row.
	 * When the repository has no elements for defId, nothing is inserted.
	 */
	private void createImportedElements(Long newDefId, Long defId) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_DEFINITION_IMPORTED_ELEMENTS(MAIN_DEF_ID,DEFINITION_ID,DEF_NAME,NAMESPACE,LOCATION,TYPE,ELEMENT_CONTENT,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?)")) {
			List<Map<String, Object>> list = getImportedElementsFromRepo(defId);
			
			for (Map<String, Object> map: list) {
				st.setLong(1, newDefId);
				st.setString(2, (String)map.get("definition_id"));
				st.setString(3, (String)map.get("def_name"));
				st.setString(4, (String)map.get("namespace"));
				st.setString(5, (String)map.get("location"));
				st.setString(6, (String)map.get("type"));
				st.setBytes(7, (byte[])map.get("element_content"));
				st.setTimestamp(8, (Timestamp)map.get("create_time"));
				// Executes once per element, so three repository elements give three runtime rows
				// under newDefId.
				st.execute();
			}
	
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Same query as getBPMNImportedElementsFromRepo but without the main_def_id entry, because
	 * createImportedElements sets the new MAIN_DEF_ID itself.
	 */
	private List<Map<String, Object>> getImportedElementsFromRepo(
			Long defId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = repoConn.prepareStatement("SELECT DEF_ID,DEF_NAME,NAMESPACE,LOCATION,TYPE,ELEMENT_CONTENT,CREATE_TIME FROM YAO_DEFINITIONS_IMPORTED_ELEMENTS WHERE MAIN_DEF_ID = ?")) {
			
			st.setLong(1, defId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("definition_id", rs.getString(1));
				String defName = rs.getString(2);
				if (defName == null || defName.isEmpty()) {
					defName = (String)map.get("definition_id");
				}
				map.put("def_name", defName);
				map.put("namespace", rs.getString(3));
				map.put("location", rs.getString(4));
				map.put("type", rs.getString(5));
				map.put("element_content", rs.getBytes(6));
				map.put("create_time", rs.getTimestamp(7));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}
	
	/**
	 * Deletes the imported elements before the definition row that their MAIN_DEF_ID points at;
	 * both deletes are keyed by the runtime definition id.
	 */
	public void deleteDefinition(Long definitionId) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_DEFINITION_IMPORTED_ELEMENTS WHERE MAIN_DEF_ID = ?");
				PreparedStatement st2 = conn.prepareStatement("DELETE FROM YAO_DEFINITION WHERE ID = ?")) {
			st.setLong(1, definitionId);
			st.executeUpdate();
			
			st2.setLong(1, definitionId);
			st2.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Replaces the content and stamps CREATE_TIME with the current time, so after an update that
	 * column holds the time of the last content change.
	 */
	public void updateDefinition(Long definitionId, byte[] content) {
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_DEFINITION SET DEF_CONTENT = ?, CREATE_TIME = ? WHERE ID = ?")) {
			
			st.setBytes(1, content);
			st.setTimestamp(2, ts);
			st.setLong(3, definitionId);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Returns null when no instance has this id.
	 */
	public String getProcessGlobalKey(Long id) {
		String key = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT PROCESS_GLOBAL_KEY FROM YAO_PROCESS_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				key = rs.getString(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return key;
	}

	/**
	 * Inserts a top-level instance. DEF_ID, DEF_NAME and VERSION come from the id, def_name and
	 * version entries of a definition map, EXTERNAL is set to 0 and the state starts as
	 * open.notRunning.notStarted. CALLING_INSTANCE_ID and CALLED_ELEMENT are left out of the
	 * insert.
	 */
	public Long createProcessInstance(BPMNProcess process, Map<String, Object> definition, String key, String namespace, String owner) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, (Long)definition.get("id"));
			st.setString(2, (String)definition.get("def_name"));
			st.setInt(3, (Integer)definition.get("version"));
			st.setString(4, key);
			st.setString(5, namespace);
			st.setString(6, process.getId());
			// PROCESS_NAME stores whatever process.toString() returns.
			st.setString(7, process.toString());
			st.setInt(8, 0);
			st.setString(9, owner);
			st.setString(10, "open.notRunning.notStarted");
			// STATE_TIME and CREATE_TIME share one timestamp, so a fresh row shows equal values
			// for both.
			st.setTimestamp(11, ts);
			st.setTimestamp(12, ts);
			st.execute();
            // Because of RETURN_GENERATED_KEYS above, the driver returns the new ID here. newId
            // stays null if no key comes back or the insert failed.
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Creates an instance from a map that uses the keys the read methods here produce: def_id,
	 * def_name, version, calling_instance_id, called_element, global_key, namespace, external and
	 * owner. The row starts as open.running. def_id, version, calling_instance_id and external
	 * must be present, because their casts unbox to primitives.
	 */
	public Long createProcessInstance(BPMNProcess process, Map<?,?> instance) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, (Long)instance.get("def_id"));
			st.setString(2, (String)instance.get("def_name"));
			st.setInt(3, (Integer)instance.get("version"));
			st.setLong(4, (Long)instance.get("calling_instance_id"));
			st.setString(5, (String)instance.get("called_element"));
			st.setString(6, (String)instance.get("global_key"));
			st.setString(7, (String)instance.get("namespace"));
			st.setString(8, process.getId());
			st.setString(9, process.toString());
			st.setInt(10, (Integer)instance.get("external"));
			st.setString(11, (String)instance.get("owner"));
			st.setString(12, "open.running");
			st.setTimestamp(13, ts);
			st.setTimestamp(14, ts);
			st.execute();
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Lists all instances when state is null; otherwise only those whose STATE starts with state.
	 * For example, open matches both open.running and open.notRunning.notStarted, while
	 * open.running excludes open.notRunning.
	 */
	public List<Map<String, Object>> getProcessInstanceList(String state) {
		List<Map<String, Object>> instances = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_PROCESS_INSTANCE";
		if (state != null) {
			sql += " WHERE STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if (state != null) {
				// The appended % turns the filter into a prefix match, and any % or _ inside state
				// also acts as a wildcard.
				st.setString(1, state + "%");
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("def_id", rs.getLong(2));
				map.put("def_name", rs.getString(3));
				map.put("version", rs.getInt(4));
				// getLong returns 0 for a SQL NULL, so an instance created without a calling
				// instance reads back as 0 here.
				map.put("calling_instance_id", rs.getLong(5));
				map.put("called_element", rs.getString(6));
				map.put("global_key", rs.getString(7));
				map.put("namespace", rs.getString(8));
				map.put("process_id", rs.getString(9));
				map.put("process_name", rs.getString(10));
				map.put("external", rs.getInt(11));
				map.put("owner", rs.getString(12));
				map.put("state", rs.getString(13));
				// Column 15 is CREATE_TIME and column 14 is STATE_TIME, which the map exposes as
				// update_time.
				map.put("create_time", rs.getTimestamp(15));
				map.put("update_time", rs.getTimestamp(14));
				instances.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return instances;

	}
	
	/**
	 * Same row shape as getProcessInstanceList, limited to one global key and optionally to a
	 * state prefix. Every instance stored under the key is returned.
	 */
	public List<Map<String, Object>> getProcessInstances(String key, String state) {
		List<Map<String, Object>> instances = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE PROCESS_GLOBAL_KEY = ?";
		if (state != null) {
			sql += " AND STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, key);
			if (state != null) {
				// Parameter 2 exists only when the AND clause was appended above, so the two null
				// checks must stay in step.
				st.setString(2, state + "%");
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("def_id", rs.getLong(2));
				map.put("def_name", rs.getString(3));
				map.put("version", rs.getInt(4));
				map.put("calling_instance_id", rs.getLong(5));
				map.put("called_element", rs.getString(6));
				map.put("global_key", rs.getString(7));
				map.put("namespace", rs.getString(8));
				map.put("process_id", rs.getString(9));
				map.put("process_name", rs.getString(10));
				map.put("external", rs.getInt(11));
				map.put("owner", rs.getString(12));
				map.put("state", rs.getString(13));
				map.put("create_time", rs.getTimestamp(15));
				map.put("update_time", rs.getTimestamp(14));
				instances.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return instances;

	}
	
	/**
	 * Returns the first instance whose CALLING_INSTANCE_ID equals callingId, or an empty map when
	 * none matches. Any later matches are ignored.
	 */
	public Map<String, Object> getProcessInstanceByCallingInstance(Long callingId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE CALLING_INSTANCE_ID = ?")) {
			st.setLong(1, callingId);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("def_id", rs.getLong(2));
				map.put("def_name", rs.getString(3));
				map.put("version", rs.getInt(4));
				map.put("calling_instance_id", rs.getLong(5));
				map.put("called_element", rs.getString(6));
				map.put("global_key", rs.getString(7));
				map.put("namespace", rs.getString(8));
				map.put("process_id", rs.getString(9));
				map.put("process_name", rs.getString(10));
				map.put("external", rs.getInt(11));
				map.put("owner", rs.getString(12));
				map.put("state", rs.getString(13));
				map.put("create_time", rs.getTimestamp(15));
				map.put("update_time", rs.getTimestamp(14));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Finds the instance of one process id within a namespace and global key. The result is never
	 * null; an empty map means no match or a failed query.
	 */
	public Map<String, Object> getProcessInstance(String id, String namespace, String key) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE PROCESS_ID = ? AND NAMESPACE = ? AND PROCESS_GLOBAL_KEY = ?")) {
			st.setString(1, id);
			st.setString(2, namespace);
			st.setString(3, key);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("def_id", rs.getLong(2));
				map.put("def_name", rs.getString(3));
				map.put("version", rs.getInt(4));
				map.put("calling_instance_id", rs.getLong(5));
				map.put("called_element", rs.getString(6));
				map.put("global_key", rs.getString(7));
				map.put("namespace", rs.getString(8));
				map.put("process_id", rs.getString(9));
				map.put("process_name", rs.getString(10));
				map.put("external", rs.getInt(11));
				map.put("owner", rs.getString(12));
				map.put("state", rs.getString(13));
				map.put("create_time", rs.getTimestamp(15));
				map.put("update_time", rs.getTimestamp(14));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns an empty map when the id is unknown or the query fails.
	 */
	public Map<String, Object> getProcessInstanceById(Long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,CALLED_ELEMENT,PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_ID,PROCESS_NAME,"+quotes+"EXTERNAL"+quotes+",OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("def_id", rs.getLong(2));
				map.put("def_name", rs.getString(3));
				map.put("version", rs.getInt(4));
				map.put("calling_instance_id", rs.getLong(5));
				map.put("called_element", rs.getString(6));
				map.put("global_key", rs.getString(7));
				map.put("namespace", rs.getString(8));
				map.put("process_id", rs.getString(9));
				map.put("process_name", rs.getString(10));
				map.put("external", rs.getInt(11));
				map.put("owner", rs.getString(12));
				map.put("state", rs.getString(13));
				map.put("create_time", rs.getTimestamp(15));
				map.put("update_time", rs.getTimestamp(14));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Each state change refreshes STATE_TIME, which the read methods return as update_time.
	 */
	public void changeProcessInstanceState(Long id, String state) {
        Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_PROCESS_INSTANCE SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
			st.setString(1, state);
			st.setTimestamp(2, ts);
			st.setLong(3, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the instance row only. Its data, activity instance, work item, waiting and end point
	 * rows are left alone; those tables have their own delete methods here.
	 */
	public void deleteProcessInstance(Long id) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_PROCESS_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the data store rows that all instances under the key share.
	 */
	public void deleteGlobalProcessInstanceData(String key) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_GLOBAL_PROCESS_INSTANCE_DATA WHERE PROCESS_GLOBAL_KEY = ?")) {
			st.setString(1, key);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes every data row of the instance, across all sub-process ids and loop iterations.
	 */
	public void deleteProcessInstanceData(Long instanceId) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?")) {
			st.setLong(1, instanceId);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the activity ids of the instance whose STATE begins with open. An activity with
	 * several open rows appears once per row.
	 */
	public List<String> getActiveActivities(Long instanceId) {
		List<String> list = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ACTIVITY_ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND STATE LIKE 'open%'")) {
			st.setLong(1, instanceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the ids of open activity instances in the process instance whose OUTER_INSTANCE_ID
	 * is outerId. Both ids are unboxed, so neither may be null.
	 */
	public Set<Long> getActiveActivityInstanceIds(Long instanceId, Long outerId) {
		Set<Long> set = new HashSet<Long>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND OUTER_INSTANCE_ID = ? AND STATE LIKE 'open%'")) {
			st.setLong(1, instanceId);
			st.setLong(2, outerId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				set.add(rs.getLong(1));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return set;
	}
	
	/**
	 * state works as a prefix, as in getProcessInstanceList, and null returns every activity
	 * instance of the process instance.
	 */
	public Set<Long> getActivityInstanceIds(Long instanceId, String state) {
		Set<Long> set = new HashSet<Long>();
		String sql = "SELECT ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ?";
		if (state != null) {
			sql += " AND STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			if (state != null) {
				st.setString(2, state + "%");
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				set.add(rs.getLong(1));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return set;
	}
	
	/**
	 * loopCounter and loopCardinality use camel-case keys, unlike the other keys.
	 * createActivityInstance does not write LOOP_CARDINALITY, so the value reads as 0 while the
	 * column is null, until setActivityLoopCardinality runs.
	 */
	public List<Map<String, Object>> getActivityInstances(Long instanceId, String state) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ?";
		if (state != null) {
			sql += " AND STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			if (state != null) {
				st.setString(2, state + "%");
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_id", rs.getString(4));
				map.put("activity_name", rs.getString(5));
				map.put("loopCounter", rs.getInt(6));
				map.put("loopCardinality", rs.getInt(7));
				map.put("state", rs.getString(8));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Lists the activity instances whose OUTER_INSTANCE_ID is the given id, in any state and
	 * across all process instances.
	 */
	public List<Map<String, Object>> getActivityInnerInstances(Long id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_id", rs.getString(4));
				map.put("activity_name", rs.getString(5));
				map.put("loopCounter", rs.getInt(6));
				map.put("loopCardinality", rs.getInt(7));
				map.put("state", rs.getString(8));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns an empty map when the id is unknown.
	 */
	public Map<String, Object> getActivityInstance(Long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_id", rs.getString(4));
				map.put("activity_name", rs.getString(5));
				map.put("loopCounter", rs.getInt(6));
				map.put("loopCardinality", rs.getInt(7));
				map.put("state", rs.getString(8));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns the first row the database yields for the activity id in this instance. When the
	 * activity has several rows, for example one per loop iteration, the order decides which one
	 * is returned.
	 */
	public Map<String, Object> getActivityInstance(Long instanceId, String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ?")) {
			st.setLong(1, instanceId);
			st.setString(2, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_id", rs.getString(4));
				map.put("activity_name", rs.getString(5));
				map.put("loopCounter", rs.getInt(6));
				map.put("loopCardinality", rs.getInt(7));
				map.put("state", rs.getString(8));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Picks a single iteration: outer instance, loop counter, process instance and activity id
	 * must all match, and a non-null state adds a prefix filter. Parameters are bound in the SQL's
	 * order (outerId first), not in the order of the method's arguments.
	 */
	public Map<String, Object> getActivityInstance(Long instanceId, Long outerId, String id, int loopCounter, String state) {
		Map<String, Object> map = new HashMap<String, Object>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ? AND LOOP_COUNTER = ? AND PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ?";
		if (state != null) {
			sql += " AND STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, outerId);
			st.setInt(2, loopCounter);
			st.setLong(3, instanceId);
			st.setString(4, id);
			if (state != null) {
				st.setString(5, state + "%");
			}
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_id", rs.getString(4));
				map.put("activity_name", rs.getString(5));
				map.put("loopCounter", rs.getInt(6));
				map.put("loopCardinality", rs.getInt(7));
				map.put("state", rs.getString(8));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns the state of the first row for the activity. The result is an empty string both when
	 * no row exists and when the query fails.
	 */
	public String getActivityInstanceState(Long instanceId, String id) {
		try (PreparedStatement st = conn.prepareStatement("SELECT STATE FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ?")) {
			st.setLong(1, instanceId);
			st.setString(2, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
			return "";
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The cardinality is stored on the activity instance row only; the data rows carry no
	 * cardinality.
	 */
	public void setActivityLoopCardinality(Long id, int loopCardinality) {
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_CARDINALITY = ? WHERE ID = ?")) {
			st.setInt(1, loopCardinality);
			st.setLong(2, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 both for a missing row and for a null column.
	 */
	public int getActivityLoopCardinality(Long id) {
		int loopCardinality = 0;
		try (PreparedStatement st = conn.prepareStatement("SELECT LOOP_CARDINALITY FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				loopCardinality = rs.getInt(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return loopCardinality;
	}
	
	/**
	 * Moves the activity instance and all of its data rows to the new counter together, so queries
	 * that filter data on LOOP_COUNTER keep finding the rows. Both updates are keyed by the
	 * activity instance id.
	 */
	public void updateActivityLoopCounter(Long id, int loopCounter) {
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_COUNTER = ? WHERE ID = ?");
				PreparedStatement st2 = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE_DATA SET LOOP_COUNTER = ? WHERE ACTIVITY_INSTANCE_ID = ?")) {
			st.setInt(1, loopCounter);
			st.setLong(2, id);
			st.executeUpdate();
			
			st2.setInt(1, loopCounter);
			st2.setLong(2, id);
			st2.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when the row is missing.
	 */
	public int getActivityLoopCounter(Long id) {
		int loopCounter = 0;
		try (PreparedStatement st = conn.prepareStatement("SELECT LOOP_COUNTER FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				loopCounter = rs.getInt(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return loopCounter;
	}
	
	/**
	 * STATE_TIME is refreshed on every change.
	 */
	public void changeActivityInstanceState(Long id, String state) {
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
			st.setString(1, state);
			st.setTimestamp(2, ts);
			st.setLong(3, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserts an activity instance and returns its generated id, or null. instanceId and outerId
	 * are unboxed by setLong, so both must be non-null.
	 */
	public Long createActivityInstance(Long instanceId, Long outerId, FlowNode activity, int loopCounter, String state) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_ACTIVITY_INSTANCE(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, instanceId);
			st.setLong(2, outerId);
			st.setString(3, activity.getId());
			st.setString(4, activity.getName());
			st.setInt(5, loopCounter);
			st.setString(6, state);
			st.setTimestamp(7, ts);
			st.setTimestamp(8, ts);
			st.execute();
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Declares a data item for one iteration without a value; DATA_VALUE and DATA_XML_VALUE are
	 * left out of the insert.
	 */
	public void createActivityInstanceData(Long instanceId, Long activityInstanceId, int loopCounter, ItemAwareElement element) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) VALUES(?,?,?,?,?,?)")) {
			
			st.setLong(1, instanceId);
			st.setLong(2, activityInstanceId);
			st.setInt(3, loopCounter);
			st.setString(4, element.getId());
			st.setString(5, element.getName());
			st.setString(6, element.getStructureRef());
			st.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Inserts a data item with its value in only one of two columns. With isXml set, the value
	 * goes to DATA_XML_VALUE as bytes: as given when isBytes is set, otherwise as toString()
	 * encoded with the platform charset. Without isXml, toString() goes to DATA_VALUE. For
	 * example, isXml true, isBytes false and the value <a/> stores the bytes of those characters
	 * and leaves DATA_VALUE null.
	 */
	public void createActivityInstanceData(Long instanceId, Long activityInstanceId, ItemAwareElement element, int loopCounter, Object value, boolean isXml, boolean isBytes) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) VALUES(?,?,?,?,?,?,?,?)")) {
			
			st.setLong(1, instanceId);
			st.setLong(2, activityInstanceId);
			st.setInt(3, loopCounter);
			st.setString(4, element.getId());
			st.setString(5, element.getName());
			st.setString(6, element.getStructureRef());
			if(isXml) {
				st.setString(7, null);
				// When isBytes is set and the value is not a byte[], the cast throws
				// ClassCastException, which the SQLException handler does not catch.
				st.setBytes(8, value==null ? null : (isBytes ? (byte[])value : value.toString().getBytes()));
			} else {
				st.setString(7, value==null ? null : value.toString());
				st.setBytes(8, null);			
			}
			st.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads every data row of an activity instance, skips rows whose DATA_ID has no entry in
	 * elementsById, and attaches the matching element under data_element.
	 */
	public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId, Map<String, XMLElement> elementsById) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ?")) {
			
			st.setLong(1, activityInstanceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String id = rs.getString(1);
				XMLElement element = elementsById.get(id);
				if (element == null) {
					continue;
				}
				map.put("data_id", id);
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				map.put("data_element", element);
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				// The XML column is read only when DATA_VALUE is null, matching how the writers
				// here fill just one of the two columns. When both columns are null,
				// data_xml_value is absent from the map rather than present as null.
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}
	
	/**
	 * Joins data rows to their activity instance, so data can be found by process instance and
	 * activity id instead of by activity instance id. A null loopCounter returns the rows of every
	 * iteration.
	 */
	public List<Map<String, Object>> getActivityInstanceData(Long instanceId, Integer loopCounter, Map<String, XMLElement> elementsById, FlowNode activity) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT AID.DATA_ID,AID.DATA_NAME,AID.DATA_TYPE,AID.DATA_VALUE,AID.DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA AID, YAO_ACTIVITY_INSTANCE AI WHERE AID.ACTIVITY_INSTANCE_ID = AI.ID AND AI.PROCESS_INSTANCE_ID = ? AND AI.ACTIVITY_ID = ?";
		if (loopCounter != null) {
			sql += " AND AID.LOOP_COUNTER = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			st.setString(2, activity.getId());
			if (loopCounter != null) {
				st.setInt(3, loopCounter);
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String id = rs.getString(1);
				XMLElement element = elementsById.get(id);
				if (element == null) {
					continue;
				}
				map.put("data_id", id);
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				map.put("data_element", element);
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Same query as the variant taking a FlowNode, but keyed by an activity id string and without
	 * the elementsById filter. Every row is returned, and no data_element entry is set.
	 */
	public List<Map<String, Object>> getActivityInstanceDataList(Long instanceId, Integer loopCounter, String id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT AID.DATA_ID,AID.DATA_NAME,AID.DATA_TYPE,AID.DATA_VALUE,AID.DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA AID, YAO_ACTIVITY_INSTANCE AI WHERE AID.ACTIVITY_INSTANCE_ID = AI.ID AND AI.PROCESS_INSTANCE_ID = ? AND AI.ACTIVITY_ID = ?";
		if (loopCounter != null) {
			sql += " AND AID.LOOP_COUNTER = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			st.setString(2, id);
			if (loopCounter != null) {
				st.setInt(3, loopCounter);
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("data_id", rs.getString(1));
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns one value per data row of the activity instance: byte arrays when xml is set,
	 * strings otherwise. Null values stay in the list, so each position still corresponds to one
	 * row.
	 */
	public List<Object> getActivityInnerInstancesData(Long id, String dataId, boolean xml) {
		List<Object> list = new ArrayList<Object>();
		// The column is chosen by building it into the SQL text, because a column name cannot be a
		// bound parameter.
		String sql = "SELECT ";
		if (xml) {
			sql += "DATA_XML_VALUE";
		} else {
			sql += "DATA_VALUE";
		}
		// ORDER BY LOOP_COUNTER makes list positions follow iteration numbers. For example, rows
		// stored with counters 2, 0 and 1 come back as the values for 0, 1 and 2.
		sql += " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, id);
			st.setString(2, dataId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				if (xml) {
					list.add(rs.getBytes(1));
				} else {
					list.add(rs.getString(1));
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the first matching value, or null. With a null loopCounter, any iteration's row may
	 * come back first. Null is also returned when the chosen column is empty because the value
	 * sits in the other one.
	 */
	public Object getActivityInstanceData(Long id, Integer loopCounter, String dataId, boolean xml) {
		Object data = null;
		String sql = "SELECT ";
		if (xml) {
			sql += "DATA_XML_VALUE";
		} else {
			sql += "DATA_VALUE";
		}
		sql += " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
		if (loopCounter != null) {
			sql += " AND LOOP_COUNTER = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, id);
			st.setString(2, dataId);
			if (loopCounter != null) {
				st.setInt(3, loopCounter);
			}
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				if (xml) {
					data = rs.getBytes(1);
				} else {
					data = rs.getString(1);
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Declares a data store under a global key with no value. updateGlobalProcessInstanceData
	 * later fills it, matching on DATA_NAME rather than DATA_ID.
	 */
	public void createGlobalProcessInstanceData(String key, DataStore store) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_GLOBAL_PROCESS_INSTANCE_DATA(PROCESS_GLOBAL_KEY,DATA_ID,DATA_NAME,DATA_TYPE) VALUES(?,?,?,?)")) {
			
			
			st.setString(1, key);
			st.setString(2, store.getId());
			st.setString(3, store.getName());
			st.setString(4, store.getStructureRef());
			st.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * subProcessInstanceId must be non-null, because unboxing null throws NullPointerException outside the
	 * SQLException handler.
	 */
	public void createProcessInstanceData(Long instanceId, Long subProcessInstanceId, int loopCounter, ItemAwareElement output) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) VALUES(?,?,?,?,?,?)")) {
			
			st.setLong(1, instanceId);
			st.setLong(2, subProcessInstanceId);
			st.setInt(3, loopCounter);
			st.setString(4, output.getId());
			st.setString(5, output.getName());
			st.setString(6, output.getStructureRef());
			st.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Same column split as the activity version: isXml picks DATA_XML_VALUE, and isBytes decides
	 * whether the value is stored as given or as its toString() bytes. subProcessInstanceId is
	 * unboxed here as well.
	 */
	public void createProcessInstanceData(Long instanceId, Long subProcessInstanceId, int loopCounter, ItemAwareElement element, Object value, boolean isXml, boolean isBytes) {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) VALUES(?,?,?,?,?,?,?,?)")) {
			
			st.setLong(1, instanceId);
			st.setLong(2, subProcessInstanceId);
			st.setInt(3, loopCounter);
			st.setString(4, element.getId());
			st.setString(5, element.getName());
			st.setString(6, element.getStructureRef());
			if(isXml) {
				st.setString(7, null);
				st.setBytes(8, value==null ? null : (isBytes ? (byte[])value : value.toString().getBytes()));
			} else {
				st.setString(7, value==null ? null : value.toString());
				st.setBytes(8, null);			
			}
			st.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the values of one data item for every iteration of sub-process subProcessInstanceId, in
	 * LOOP_COUNTER order.
	 */
	public List<Object> getSubProcessInstancesData(Long instanceId, Long subProcessInstanceId, String dataId, boolean xml) {
		List<Object> list = new ArrayList<Object>();
		String sql = "SELECT ";
		if (xml) {
			sql += "DATA_XML_VALUE";
		} else {
			sql += "DATA_VALUE";
		}
		sql += " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND SUB_PROCESS_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			st.setLong(2, subProcessInstanceId);
			st.setString(3, dataId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				if (xml) {
					list.add(rs.getBytes(1));
				} else {
					list.add(rs.getString(1));
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}
	
	/**
	 * Reads the instance's data rows and drops those whose DATA_ID is not in elementsById.
	 */
	public List<Map<String, Object>> getProcessInstanceData(Map<String, XMLElement> elementsById, Long instanceId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?")) {
			
			st.setLong(1, instanceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				String id = rs.getString(1);
				XMLElement element = elementsById.get(id);
				if (element == null) {
					continue;
				}
				map.put("data_id", id);
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				map.put("data_element", element);
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}

	/**
	 * Unfiltered version that returns every data row of the instance, without a data_element
	 * entry.
	 */
	public List<Map<String, Object>> getProcessInstanceData(Long instanceId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?")) {
			
			st.setLong(1, instanceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("data_id", rs.getString(1));
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}
	
	/**
	 * Returns all data store rows under the global key, in the same map shape as the instance data
	 * readers.
	 */
	public List<Map<String, Object>> getGlobalProcessInstanceData(String key) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_GLOBAL_PROCESS_INSTANCE_DATA WHERE PROCESS_GLOBAL_KEY = ?")) {
			
			st.setString(1, key);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("data_id", rs.getString(1));
				map.put("data_name", rs.getString(2));
				map.put("data_type", rs.getString(3));
				String valueStr = rs.getString(4);
				map.put("data_value", valueStr);
				if (valueStr == null) {
					byte[] xml = rs.getBytes(5);
					if (xml != null) {
						map.put("data_xml_value", xml);
					}
				}
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;

	}
	
	/**
	 * Looks the value up by DATA_NAME, not DATA_ID, and returns the first match or null.
	 */
	public Object getGlobalProcessInstanceData(String key, String name, boolean xml) {
		Object data = null;
		String sql = "SELECT ";
		if (xml) {
			sql += "DATA_XML_VALUE";
		} else {
			sql += "DATA_VALUE";
		}
		sql += " FROM YAO_GLOBAL_PROCESS_INSTANCE_DATA WHERE PROCESS_GLOBAL_KEY = ? AND DATA_NAME = ?";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, key);
			st.setString(2, name);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				if (xml) {
					data = rs.getBytes(1);
				} else {
					data = rs.getString(1);
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	/**
	 * The sub-process filter applies only when both subProcessInstanceId and loopCounter are given. If either is
	 * null, both are ignored and the first row for the data id is returned, whichever iteration it
	 * belongs to.
	 */
	public Object getProcessInstanceData(Long instanceId, Long subProcessInstanceId, Integer loopCounter, String dataId, boolean xml) {
		Object data = null;
		String sql = "SELECT ";
		if (xml) {
			sql += "DATA_XML_VALUE";
		} else {
			sql += "DATA_VALUE";
		}
		sql += " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
		if (subProcessInstanceId != null && loopCounter != null) {
			sql += " AND SUB_PROCESS_INSTANCE_ID = ? AND LOOP_COUNTER = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			st.setString(2, dataId);
			if (subProcessInstanceId != null && loopCounter != null) {
				st.setLong(3, subProcessInstanceId);
				st.setInt(4, loopCounter);
			}
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				if (xml) {
					data = rs.getBytes(1);
				} else {
					data = rs.getString(1);
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Writes one value column and clears the other in the same statement, so a value that switches
	 * between XML and plain text leaves no old copy behind. With isXml false the SQL reads UPDATE
	 * YAO_GLOBAL_PROCESS_INSTANCE_DATA SET DATA_XML_VALUE = null, DATA_VALUE = ? WHERE
	 * PROCESS_GLOBAL_KEY = ? AND DATA_NAME = ?. The row must already exist, because a missing one
	 * is not inserted.
	 */
	public void updateGlobalProcessInstanceData(String key, String name, Object data, boolean isXml, boolean isBytes) {
		String sql = "UPDATE YAO_GLOBAL_PROCESS_INSTANCE_DATA SET ";
		if (isXml) {
			sql += "DATA_VALUE = null, DATA_XML_VALUE";
		} else {
			sql += "DATA_XML_VALUE = null, DATA_VALUE";
		}
		sql += " = ? WHERE PROCESS_GLOBAL_KEY = ? AND DATA_NAME = ?";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if(isXml) {
				st.setBytes(1, data==null ? null : (isBytes ? (byte[])data : data.toString().getBytes()));
			} else {
				st.setString(1, data==null ? null : data.toString());		
			}
			st.setString(2, key);
			st.setString(3, name);
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Updates every row of the instance with this data id, whatever its SUB_PROCESS_INSTANCE_ID or
	 * LOOP_COUNTER, and clears the other value column.
	 */
	public void updateProcessInstanceData(Long instanceId, String dataId, Object data, boolean isXml, boolean isBytes) {
		String sql = "UPDATE YAO_PROCESS_INSTANCE_DATA SET ";
		if (isXml) {
			sql += "DATA_VALUE = null, DATA_XML_VALUE";
		} else {
			sql += "DATA_XML_VALUE = null, DATA_VALUE";
		}
		sql += " = ? WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if(isXml) {
				st.setBytes(1, data==null ? null : (isBytes ? (byte[])data : data.toString().getBytes()));
			} else {
				st.setString(1, data==null ? null : data.toString());		
			}
			st.setLong(2, instanceId);
			st.setString(3, dataId);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Matches on activity instance and data id only, so every loop iteration of that item receives
	 * the same value.
	 */
	public void updateActivityInstanceData(Long id, String dataId, Object data, boolean isXml, boolean isBytes) {
		String sql = "UPDATE YAO_ACTIVITY_INSTANCE_DATA SET ";
		if (isXml) {
			sql += "DATA_VALUE = null, DATA_XML_VALUE";
		} else {
			sql += "DATA_XML_VALUE = null, DATA_VALUE";
		}
		sql += " = ? WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
			
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if(isXml) {
				st.setBytes(1, data==null ? null : (isBytes ? (byte[])data : data.toString().getBytes()));
			} else {
				st.setString(1, data==null ? null : data.toString());		
			}
			st.setLong(2, id);
			st.setString(3, dataId);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes only the activity instance row; deleteActivityInstanceData removes its data rows.
	 */
	public void deleteActivityInstance(Long id) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
			st.setLong(1, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	public void deleteActivityInstanceData(Long activityInstanceId) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ?")) {
			st.setLong(1, activityInstanceId);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates a work item and returns its generated id. An empty owner makes the item
	 * open.notRunning, any other owner open.running. A null owner throws NullPointerException
	 * before the statement is prepared. The Long ids are unboxed and must be non-null.
	 */
	public Long createWorkItem(Long instanceId, Long outerId, Long activityInstanceId, String processId, String key, String namespace, int external, int loopCounter, String activityId, String activityName, String owner, String ownerName, String potentialOwner) {
		Timestamp ts = new Timestamp(new Date().getTime());
		String state = "open.running";
		// Items stored with an empty ACTUAL_OWNER are the unclaimed ones, which getWorkItemOwners
		// excludes with its != '' test.
		if (owner.isEmpty()) {
			state = "open.notRunning";
		}
		Long newId = null;
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_WORK_ITEM(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,PROCESS_ID,PROCESS_GLOBAL_KEY,NAMESPACE,"+quotes+"EXTERNAL"+quotes+",LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, instanceId);
			st.setLong(2, outerId);
			st.setLong(3, activityInstanceId);
			st.setString(4, processId);
			st.setString(5, key);
			st.setString(6, namespace);
			st.setInt(7, external);
			st.setInt(8, loopCounter);
			st.setString(9, activityId);
			st.setString(10, activityName);
			st.setString(11, owner);
			st.setString(12, ownerName);
			st.setString(13, potentialOwner);
			st.setString(14, state);
			st.setTimestamp(15, ts);
			st.setTimestamp(16, ts);
			st.execute();
			
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Lists the distinct owner codes and names found on work items. A null owner means every
	 * non-empty owner, and a null state means any state starting with open. A given state must
	 * match exactly, not as a prefix.
	 */
	public List<Map<String, Object>> getWorkItemOwners(String state, String owner) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT DISTINCT ACTUAL_OWNER,ACTUAL_OWNER_NAME FROM YAO_WORK_ITEM WHERE ACTUAL_OWNER ";
		if (owner != null) {
			sql += "= ?";
		} else {
			// != '' excludes empty owners, and under SQL comparison rules it also excludes rows
			// whose owner is NULL.
			sql += "!= ''";
		}
		sql += " AND STATE ";
		if (state != null) {
			sql += "= ?";
		} else {
			sql += "LIKE 'open%'";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			// index advances only for parameters that exist, in the order their placeholders were
			// appended: owner first, then state. For example, owner u1 with a null state yields
			// WHERE ACTUAL_OWNER = ? AND STATE LIKE 'open%' and binds only u1, at position 1.
			int index = 1;
			if (owner != null) {
				st.setString(index++, owner);
			}
			if (state != null) {
				st.setString(index++, state);
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("owner" , rs.getString(1));
				map.put("name", rs.getString(2));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns work items in an exact state, or in any open state when state is null, optionally
	 * limited to one actual owner.
	 */
	public List<Map<String, Object>> getWorkList(String state, String owner) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,PROCESS_ID,PROCESS_GLOBAL_KEY,NAMESPACE,"+quotes+"EXTERNAL"+quotes+",LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE STATE ";
		if (state != null) {
			sql += "= ?";
		} else {
			sql += "LIKE 'open%'";
		}
		if (owner != null) {
			sql += " AND ACTUAL_OWNER = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			// Here state comes first in the SQL, so it is bound first; getWorkItemOwners uses the
			// reverse order.
			int index = 1;
			if (state != null) {
				st.setString(index++, state);
			}
			if (owner != null) {
				st.setString(index++, owner);
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_instance_id", rs.getLong(4));
				map.put("process_id", rs.getString(5));
				map.put("global_key", rs.getString(6));
				map.put("namespace", rs.getString(7));
				map.put("external", rs.getInt(8));
				map.put("loopCounter", rs.getInt(9));
				map.put("activity_id", rs.getString(10));
				map.put("name", rs.getString(11));
				map.put("owner", rs.getString(12));
				// ownerName falls back to the owner code when ACTUAL_OWNER_NAME is null; an empty
				// name is kept as it is.
				String ownerName = rs.getString(13);
				if (ownerName == null) {
					ownerName = rs.getString(12);
				}
				map.put("ownerName", ownerName);
				map.put("potentialOwner" , rs.getString(14));
				map.put("state", rs.getString(15));
				map.put("update_time", rs.getTimestamp(16));
				map.put("create_time", rs.getTimestamp(17));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Unlike the other work list, state here is a prefix match, and null returns the instance's
	 * items in every state.
	 */
	public List<Map<String, Object>> getWorkList(Long instanceId, String state) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,PROCESS_ID,PROCESS_GLOBAL_KEY,NAMESPACE,"+quotes+"EXTERNAL"+quotes+",LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE PROCESS_INSTANCE_ID = ?";
		if (state != null) {
			sql += " AND STATE LIKE ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			if (state != null) {
				st.setString(2, state + "%");
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_instance_id", rs.getLong(4));
				map.put("process_id", rs.getString(5));
				map.put("global_key", rs.getString(6));
				map.put("namespace", rs.getString(7));
				map.put("external", rs.getInt(8));
				map.put("loopCounter", rs.getInt(9));
				map.put("activity_id", rs.getString(10));
				map.put("name", rs.getString(11));
				map.put("owner", rs.getString(12));
				String ownerName = rs.getString(13);
				if (ownerName == null) {
					ownerName = rs.getString(12);
				}
				map.put("ownerName", ownerName);
				map.put("potentialOwner" , rs.getString(14));
				map.put("state", rs.getString(15));
				map.put("update_time", rs.getTimestamp(16));
				map.put("create_time", rs.getTimestamp(17));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns an empty map when the id is unknown.
	 */
	public Map<String, Object> getWorkItem(Long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,PROCESS_ID,PROCESS_GLOBAL_KEY,NAMESPACE,"+quotes+"EXTERNAL"+quotes+",LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE ID = ?";
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_instance_id", rs.getLong(4));
				map.put("process_id", rs.getString(5));
				map.put("global_key", rs.getString(6));
				map.put("namespace", rs.getString(7));
				map.put("external", rs.getInt(8));
				map.put("loopCounter", rs.getInt(9));
				map.put("activity_id", rs.getString(10));
				map.put("name", rs.getString(11));
				map.put("owner", rs.getString(12));
				String ownerName = rs.getString(13);
				if (ownerName == null) {
					ownerName = rs.getString(12);
				}
				map.put("ownerName", ownerName);
				map.put("potentialOwner" , rs.getString(14));
				map.put("state", rs.getString(15));
				map.put("update_time", rs.getTimestamp(16));
				map.put("create_time", rs.getTimestamp(17));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Maps the first work item row the database yields for the activity instance, or returns an
	 * empty map.
	 */
	public Map<String, Object> getWorkItemByActivityInstance(Long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,PROCESS_ID,PROCESS_GLOBAL_KEY,NAMESPACE,"+quotes+"EXTERNAL"+quotes+",LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE ACTIVITY_INSTANCE_ID = ?";
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("outer_instance_id", rs.getLong(3));
				map.put("activity_instance_id", rs.getLong(4));
				map.put("process_id", rs.getString(5));
				map.put("global_key", rs.getString(6));
				map.put("namespace", rs.getString(7));
				map.put("external", rs.getInt(8));
				map.put("loopCounter", rs.getInt(9));
				map.put("activity_id", rs.getString(10));
				map.put("name", rs.getString(11));
				map.put("owner", rs.getString(12));
				String ownerName = rs.getString(13);
				if (ownerName == null) {
					ownerName = rs.getString(12);
				}
				map.put("ownerName", ownerName);
				map.put("potentialOwner" , rs.getString(14));
				map.put("state", rs.getString(15));
				map.put("update_time", rs.getTimestamp(16));
				map.put("create_time", rs.getTimestamp(17));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Sets the loop counter and the state together and refreshes STATE_TIME.
	 */
	public void updateWorkItem(Long id, int loopCounter, String state) {
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_WORK_ITEM SET LOOP_COUNTER = ?, STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
			st.setInt(1, loopCounter);
			st.setString(2, state);
			st.setTimestamp(3, ts);
			st.setLong(4, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	public void changeWorkItemState(Long id, String state) {
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_WORK_ITEM SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
			st.setString(1, state);
			st.setTimestamp(2, ts);
			st.setLong(3, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	public void deleteWorkItem(Long id) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_WORK_ITEM WHERE ID = ?")) {
			st.setLong(1, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lists the attachment metadata for a global key. FILE_CONTENT is selected but not copied into
	 * the maps, and REVISION and HEAD are not read; the bytes come from getAttachmentContent.
	 */
	public List<Map<String, Object>> getAttachments(String key) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,WORK_ITEM_ID,ATTACHMENT_ID,PROCESS_GLOBAL_KEY,FILE_NAME,FILE_CONTENT,FILE_SIZE,DESCRIPTION,OWNER,CREATE_TIME,REVISION,HEAD FROM YAO_ATTACHMENT WHERE PROCESS_GLOBAL_KEY = ?")) {
			
			st.setString(1, key);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("work_item_id", rs.getLong(2));
				map.put("attachment_id", rs.getString(3));
				map.put("global_key", rs.getString(4));
				map.put("file_name", rs.getString(5));
				// Column 6 is FILE_CONTENT, so file_size comes from column 7, and FILE_SIZE is
				// handled as a string.
				map.put("file_size", rs.getString(7));
				map.put("description", rs.getString(8));
				map.put("owner", rs.getString(9));
				map.put("create_time", rs.getTimestamp(10));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Inserts an attachment with REVISION 0 and HEAD 1, and writes the new id back into the
	 * caller's map on success. This handler catches any Exception, so a missing work_item_id that
	 * fails to unbox also just prints and returns null.
	 */
	public Long createAttachment(Map<String, Object> map, byte[] content) {
		// Stored before the insert, so the map holds create_time even when the insert fails.
		map.put("create_time", new Timestamp(new Date().getTime()));
		Long newId = null;
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_ATTACHMENT(WORK_ITEM_ID,ATTACHMENT_ID,PROCESS_GLOBAL_KEY,FILE_NAME,FILE_CONTENT,FILE_SIZE,DESCRIPTION,OWNER,CREATE_TIME,REVISION,HEAD) VALUES(?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, (Long)map.get("work_item_id"));
			st.setString(2, (String)map.get("attachment_id"));
			st.setString(3, (String)map.get("global_key"));
			st.setString(4, (String)map.get("file_name"));
			st.setBytes(5, content);
			st.setString(6, (String)map.get("file_size"));
			st.setString(7, (String)map.get("description"));
			st.setString(8, (String)map.get("owner"));
			st.setTimestamp(9, (Timestamp)(map.get("create_time")));
			st.setInt(10, 0);
			st.setInt(11, 1);
			st.execute();
			
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
                map.put("id", newId);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	public void updateAttachment(Long id, String description) {
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_ATTACHMENT SET DESCRIPTION = ? WHERE ID = ?")) {
			st.setString(1, description);
			st.setLong(2, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes every attachment stored under the key.
	 */
	public void deleteAttachments(String key) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_ATTACHMENT WHERE PROCESS_GLOBAL_KEY = ?")) {
			st.setString(1, key);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteAttachment(Long id) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_ATTACHMENT WHERE ID = ?")) {
			st.setLong(1, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	public byte[] getAttachmentContent(Long id) {
		byte[] content = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT FILE_CONTENT FROM YAO_ATTACHMENT WHERE ID = ?")) {
			st.setLong(1, id);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				content = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Returns the bytes of the first matching attachment, or null.
	 */
	public byte[] getAttachmentContent(String globalKey, String attachmentId) {
		byte[] content = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT FILE_CONTENT FROM YAO_ATTACHMENT WHERE PROCESS_GLOBAL_KEY = ? AND ATTACHMENT_ID = ?")) {
			st.setString(1, globalKey);
			st.setString(2, attachmentId);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				content = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Runs the same query as getAttachmentContent(String, String) and returns the same bytes.
	 */
	public byte[] getAttachmentBytes(String globalKey, String attachmentId) {
		byte[] bytes = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT FILE_CONTENT FROM YAO_ATTACHMENT WHERE PROCESS_GLOBAL_KEY = ? AND ATTACHMENT_ID = ?")) {
			st.setString(1, globalKey);
			st.setString(2, attachmentId);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				bytes = rs.getBytes(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * Returns userCode and userName, or an empty map when the code is unknown.
	 */
	public Map<String, Object> getUser(String userCode) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT USER_CODE, USER_NAME FROM YAO_USER WHERE USER_CODE = ?")) {
			st.setString(1, userCode);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("userCode", rs.getString(1));
				map.put("userName", rs.getString(2));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * completed is stored as COMPLETED, 1 for true and 0 for false.
	 */
	public Long createWaitingNode(Long instanceId, FlowNode activity, FlowNode waitFor, boolean completed) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_WAITING_NODE(PROCESS_INSTANCE_ID,WAITING_NODE_ID,WAITING_NODE_NAME,WAIT_FOR_NODE_ID,WAIT_FOR_NODE_NAME,COMPLETED,CREATE_TIME) VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setLong(1, instanceId);
			st.setString(2, activity.getId());
			st.setString(3, activity.getName());
			st.setString(4, waitFor.getId());
			st.setString(5, waitFor.getName());
			st.setInt(6, (completed ? 1 : 0));
			st.setTimestamp(7, ts);
			st.execute();
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Returns every waiting row for one waiting node in the instance, one per node it waits for;
	 * completed comes back as the stored int.
	 */
	public List<Map<String, Object>> getWaitingNodeList(Long instanceId, String id) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,PROCESS_INSTANCE_ID,WAITING_NODE_ID,WAITING_NODE_NAME,WAIT_FOR_NODE_ID,WAIT_FOR_NODE_NAME,COMPLETED,CREATE_TIME FROM YAO_WAITING_NODE WHERE PROCESS_INSTANCE_ID = ? AND WAITING_NODE_ID = ?")) {
			st.setLong(1, instanceId);
			st.setString(2, id);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("waiting_node_id", rs.getString(3));
				map.put("waiting_node_name", rs.getString(4));
				map.put("wait_for_node_id", rs.getString(5));
				map.put("wait_for_node_name", rs.getString(6));
				map.put("completed", rs.getInt(7));
				map.put("create_time", rs.getTimestamp(8));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the pairing of one waiting node with one awaited node, or an empty map.
	 */
	public Map<String, Object> getWaitingNode(Long instanceId, String waitingNodeId, String waitForNodeId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try (PreparedStatement st = conn.prepareStatement("SELECT ID,PROCESS_INSTANCE_ID,WAITING_NODE_ID,WAITING_NODE_NAME,WAIT_FOR_NODE_ID,WAIT_FOR_NODE_NAME,COMPLETED,CREATE_TIME FROM YAO_WAITING_NODE WHERE PROCESS_INSTANCE_ID = ? AND WAITING_NODE_ID = ? AND WAIT_FOR_NODE_ID = ?")) {
			st.setLong(1, instanceId);
			st.setString(2, waitingNodeId);
			st.setString(3, waitForNodeId);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("process_instance_id", rs.getLong(2));
				map.put("waiting_node_id", rs.getString(3));
				map.put("waiting_node_name", rs.getString(4));
				map.put("wait_for_node_id", rs.getString(5));
				map.put("wait_for_node_name", rs.getString(6));
				map.put("completed", rs.getInt(7));
				map.put("create_time", rs.getTimestamp(8));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Uses the same 1 and 0 encoding as createWaitingNode.
	 */
	public void setWaitingState(Long id, boolean completed) {
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_WAITING_NODE SET COMPLETED = ? WHERE ID = ?")) {
			st.setInt(1, (completed ? 1 : 0));
			st.setLong(2, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null waitingNodeId drops the extra clause and deletes every waiting row of the instance.
	 */
	public void deleteWaitingNode(Long instanceId, String waitingNodeId) {
		String sql = "DELETE FROM YAO_WAITING_NODE WHERE PROCESS_INSTANCE_ID = ?";
		if (waitingNodeId != null) {
			sql += " AND WAITING_NODE_ID = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, instanceId);
			if (waitingNodeId != null) {
				st.setString(2, waitingNodeId);
			}
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Registers an event node that waits for waitFor, with TRIGGERED set to 0. waitFor is the text
	 * getWaitingEventNodeList later matches: a signal name, an escalation code, an empty string
	 * that any escalation matches, or CONDITION.
	 */
	public Long createWaitingEventNode(String key, String namespace, Long instanceId, Long outerId, Long id, Event event, String waitFor) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_WAITING_EVENT_NODE(PROCESS_GLOBAL_KEY,NAMESPACE,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,WAITING_EVENT_ID,WAITING_EVENT_NAME,WAIT_FOR_EVENT_NAME,TRIGGERED,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			
			st.setString(1, key);
			st.setString(2, namespace);
			st.setLong(3, instanceId);
			st.setLong(4, outerId);
			st.setLong(5, id);
			st.setString(6, event.getId());
			st.setString(7, event.getName());
			st.setString(8, waitFor);
			st.setInt(9, 0);
			st.setTimestamp(10, ts);
			st.execute();
			
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	/**
	 * Finds the waiting event nodes under a global key for one trigger. A Signal matches its name
	 * exactly. An Escalation matches its code or an empty WAIT_FOR_EVENT_NAME. A null event
	 * selects rows waiting for CONDITION. For example, an escalation with code E1 returns rows
	 * waiting for E1 together with rows waiting for an empty name.
	 */
	public List<Map<String, Object>> getWaitingEventNodeList(String key, BaseElement event) {
		String waitFor = null;
		if (event instanceof Signal) {
			waitFor = ((Signal)event).getName();
		} else if (event instanceof Escalation) {
			waitFor = ((Escalation)event).getEscalationCode();
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String sql = "SELECT ID,NAMESPACE,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,WAITING_EVENT_ID,WAITING_EVENT_NAME,WAIT_FOR_EVENT_NAME,TRIGGERED,CREATE_TIME FROM YAO_WAITING_EVENT_NODE WHERE PROCESS_GLOBAL_KEY = ?";
		if (event == null) {
			// The CONDITION literal is written into the SQL, which is why no second parameter is
			// bound for a null event.
			sql += " AND WAIT_FOR_EVENT_NAME = 'CONDITION'";
		} else if (event instanceof Signal) {
			sql += " AND WAIT_FOR_EVENT_NAME = ?";
		} else if (event instanceof Escalation) {
			sql += " AND (WAIT_FOR_EVENT_NAME = ? OR WAIT_FOR_EVENT_NAME = '')";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, key);
			if (event != null) {
				st.setString(2, waitFor);
			}
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", rs.getLong(1));
				map.put("namespace", rs.getString(2));
				map.put("process_instance_id", rs.getLong(3));
				map.put("outer_instance_id", rs.getLong(4));
				map.put("activity_instance_id", rs.getLong(5));
				map.put("waiting_event_id", rs.getString(6));
				map.put("waiting_event_name", rs.getString(7));
				map.put("wait_for_event_name", rs.getString(8));
				map.put("triggered", rs.getInt(9));
				map.put("create_time", rs.getTimestamp(10));
				list.add(map);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Stores triggered as 1 or 0.
	 */
	public void setWaitingEventNodeState(Long id, boolean triggered) {
		try (PreparedStatement st = conn.prepareStatement("UPDATE YAO_WAITING_EVENT_NODE SET TRIGGERED = ? WHERE ID = ?")) {
			st.setInt(1, (triggered ? 1 : 0));
			st.setLong(2, id);
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * With an instanceId, deletes every waiting event row of that instance and ignores id;
	 * otherwise deletes the single row with that id.
	 */
	public void deleteWaitingEventNode(Long instanceId, Long id) {
		String sql = "DELETE FROM YAO_WAITING_EVENT_NODE WHERE";
		if (instanceId != null) {
			sql += " PROCESS_INSTANCE_ID = ?";
		} else {
			sql += " ID = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			// The single placeholder takes instanceId when it is given and id otherwise, matching
			// the clause chosen above.
			st.setLong(1, (instanceId == null ? id : instanceId));
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the activity instance's waiting event rows: all of them when waitFor is null,
	 * otherwise only those waiting for that name.
	 */
	public void deleteWaitingEventNodeByActivityInstance(Long activityInstanceId, String waitFor) {
		String sql = "DELETE FROM YAO_WAITING_EVENT_NODE WHERE ACTIVITY_INSTANCE_ID = ?";
		if (waitFor != null) {
			sql += " AND WAIT_FOR_EVENT_NAME = ?";
		}
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setLong(1, activityInstanceId);
			
			if (waitFor != null) {
				st.setString(2, waitFor);
			}
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Records an endpoint URI for an activity instance and returns the new row id, or null.
	 */
	public Long createEndPoint(String key, String processId, Long instanceId, Long activityInstanceId, FlowNode activity, String endPointURI) {
		Long newId = null;
		Timestamp ts = new Timestamp(new Date().getTime());
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_END_POINT(PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,END_POINT_URI,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, key);
			st.setString(2, processId);
			st.setLong(3, instanceId);
			st.setLong(4, activityInstanceId);
			st.setString(5, activity.getId());
			st.setString(6, activity.getName());
			st.setString(7, endPointURI);
			st.setTimestamp(8, ts);
			st.execute();
			
            ResultSet keys = st.getGeneratedKeys();
            if (keys.next()) {
                newId = keys.getLong(1);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return newId;
	}
	
	public void deleteEndPoint(Long id) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_END_POINT WHERE ID = ?")) {
			st.setLong(1, id);
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns each URI once, however many rows use it.
	 */
	public List<String> getAllEndPoints() {
		List<String> list = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DISTINCT END_POINT_URI FROM YAO_END_POINT")) {
			
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the distinct URIs of one instance.
	 */
	public List<String> getEndPointsByInstance(Long instanceId) {
		List<String> list = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement("SELECT DISTINCT END_POINT_URI FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?")) {
			st.setLong(1, instanceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	public void deleteEndPointsByInstance(Long instanceId) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?")) {
			st.setLong(1, instanceId);
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * With a null instanceId, the URI is matched across all instances. Either way only the first
	 * row is mapped, and an empty map means no match.
	 */
	public Map<String, Object> getEndPointByURI(Long instanceId, String endPointURI) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The statement text is chosen by instanceId, so the number of placeholders (one or two)
		// matches the binding below.
		try (PreparedStatement st = conn.prepareStatement(instanceId == null
				? "SELECT ID,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,END_POINT_URI,CREATE_TIME FROM YAO_END_POINT WHERE END_POINT_URI = ?"
				: "SELECT ID,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,END_POINT_URI,CREATE_TIME FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ? AND END_POINT_URI = ?")) {
			if (instanceId == null) {
				st.setString(1, endPointURI);
			} else {
				st.setLong(1, instanceId);
				st.setString(2, endPointURI);
			}
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getLong(1));
				map.put("global_key", rs.getString(2));
				map.put("process_id", rs.getString(3));
				map.put("process_instance_id", rs.getLong(4));
				map.put("activity_instance_id", rs.getLong(5));
				map.put("activity_id", rs.getString(6));
				map.put("activity_name", rs.getString(7));
				map.put("end_point_uri", rs.getString(8));
				map.put("create_time", rs.getTimestamp(9));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Deletes the URI's rows across all instances.
	 */
	public void deleteEndPointsByURI(String endPointURI) {
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM YAO_END_POINT WHERE END_POINT_URI = ?")) {
			st.setString(1, endPointURI);
			
			st.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

}
