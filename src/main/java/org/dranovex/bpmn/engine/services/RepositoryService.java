package org.dranovex.bpmn.engine.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * Repository service: the definitions of the repository, their runtime copies, and the parsed
 * BPMN models of the runtime copies.
 */
public class RepositoryService {

    private ServiceManager serviceManager;

    /** Parsed runtime definitions by definition id; all instances of a definition share one model. */
    private Map<Long, Definitions> definitionsById = new ConcurrentHashMap<Long, Definitions>();

    public RepositoryService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public List<Map<String, Object>> getBPMNDefinitionListFromRepo() {
        return JdbcDao.getDao().getBPMNDefinitionListFromRepo();
    }

    public byte[] getBPMNDefinitionContentBytesFromRepo(Long id) {
        return JdbcDao.getDao().getBPMNDefinitionContentFromRepo(id);
    }

    public byte[] getBPMNDefinitionContentBytes(Long id) {
        return JdbcDao.getDao().getBPMNDefinitionContent(id);
    }

    public List<Map<String, Object>> getBPMNImportedElementListFromRepo(Long id) {
        return JdbcDao.getDao().getBPMNImportedElementsFromRepo(id);
    }

    public List<Map<String, Object>> getBPMNImportedElementList(Long id) {
        return JdbcDao.getDao().getBPMNImportedElements(id);
    }

    /**
     * Gets the content of an imported element of a runtime definition.
     *
     * @param definitionId the runtime definition id
     * @param namespace    the namespace of the imported element
     * @return the content, or null
     */
    public byte[] getBPMNImportedElementContentBytes(Long definitionId, String namespace) {
        return JdbcDao.getDao().getBPMNImportedElementContent(definitionId, namespace);
    }

    /**
     * Deploys a repository definition (a row of getBPMNDefinitionListFromRepo) with its imported
     * elements into the runtime tables.
     *
     * @return the runtime definition id
     */
    public Long createDefinition(Map<String, Object> definition) {
        return JdbcDao.getDao().createDefinition(definition);
    }

    public void deleteDefinition(Long id) {
        JdbcDao.getDao().deleteDefinition(id);
        // The cached model is dropped after the database change, so the next getBPMNDefinition
        // reads the row again rather than returning the old model.
        definitionsById.remove(id);
    }

    public void updateDefinition(Long id, byte[] content) {
        JdbcDao.getDao().updateDefinition(id, content);
        // Same order as deleteDefinition, so the next read parses the updated content.
        definitionsById.remove(id);
    }

    /**
     * Gets the parsed model of a runtime definition, with its imported elements attached. The
     * model is parsed once and then shared.
     *
     * @param definitionId the runtime definition id
     * @return the definitions, or null when there is no such definition
     */
    public Definitions getBPMNDefinition(Long definitionId) {
        if (definitionId == null) {
            return null;
        }
        Definitions definitions = definitionsById.get(definitionId);
        if (definitions == null) {
            byte[] content = JdbcDao.getDao().getBPMNDefinitionContent(definitionId);
            // Nothing is cached for a missing definition, so a later call queries the database
            // again.
            if (content == null) {
                return null;
            }
            definitions = BPMNModelUtils.parseBPMN(content);
            Map<String, byte[]> importedContents = new HashMap<String, byte[]>();
            for (Map<String, Object> element : JdbcDao.getDao().getBPMNImportedElements(definitionId)) {
                byte[] elementContent = (byte[]) element.get("element_content");
                String location = (String) element.get("location");
                String namespace = (String) element.get("namespace");
                // Each imported element is stored under both its location and its namespace so it
                // can be found by either key. A later element with the same key replaces an
                // earlier one.
                if (location != null) {
                    importedContents.put(location, elementContent);
                }
                if (namespace != null) {
                    importedContents.put(namespace, elementContent);
                }
            }
            definitions.setImportedContents(importedContents);
            // Two threads may parse the same definition at once. putIfAbsent keeps the first
            // stored model so every caller shares one instance, and the other parse is discarded.
            Definitions cached = definitionsById.putIfAbsent(definitionId, definitions);
            if (cached != null) {
                definitions = cached;
            }
        }
        return definitions;
    }

    /**
     * Gets the definitions the process instances of a global key were started from.
     *
     * @param globalKey the process global key
     * @return the definitions, or null
     */
    public Definitions getBPMNDefinitionByGlobalKey(String globalKey) {
        List<Map<String, Object>> instances = JdbcDao.getDao().getProcessInstances(globalKey, null);
        if (instances.isEmpty()) {
            return null;
        }
        // All instances of a global key are taken to share one definition, so the first row's
        // def_id decides.
        return getBPMNDefinition((Long) instances.get(0).get("def_id"));
    }

    /**
     * Gets the definitions of a namespace among those of a global key: the main definitions, or
     * the imported BPMN definitions with that target namespace. Falls back to the main
     * definitions.
     */
    public Definitions getBPMNDefinitionByGlobalKey(String globalKey, String namespace) {
        Definitions definitions = getBPMNDefinitionByGlobalKey(globalKey);
        // A null namespace, or the main definitions' own target namespace, needs no lookup.
        if (definitions == null || namespace == null || namespace.equals(definitions.getTargetNamespace())) {
            return definitions;
        }
        // getNamespaces is looked up by namespace to get the prefix, and the prefix then selects
        // the imported model.
        String prefix = definitions.getNamespaces().get(namespace);
        if (prefix != null) {
            Definitions imported = definitions.getImportedBPMNModel(prefix);
            if (imported != null) {
                return imported;
            }
        }
        return definitions;
    }
}
