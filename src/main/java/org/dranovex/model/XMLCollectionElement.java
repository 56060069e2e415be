package org.dranovex.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of items of one kind. In XML there is no wrapper: the items are direct children of the
 * owner, named getElementName().
 */
public abstract class XMLCollectionElement extends XMLElement {

    private static final long serialVersionUID = -3067286104493813776L;

    /**
     * Keys are item ids or generated "#n" keys. Map order is insertion order until sortElements
     * reorders it.
     */
    protected Map<String, XMLElement> elements = new LinkedHashMap<>();

    /**
     * Only ever increases, so this collection never hands out the same generated key twice.
     */
    private int keyCounter;

    public XMLCollectionElement(XMLElement parent, String name) {
        super(parent, name);
    }

    /**
     * A new item whose parent is this collection; it is not added.
     */
    public abstract XMLElement generateNewElement();

    public abstract String getElementName();

    /**
     * Adds the item under its id, or under a generated key when it has none. Orders are not
     * assigned here.
     */
    public void add(XMLElement element) {
        if (element == null) {
            return;
        }
        element.setParent(this);
        String key = null;
        // An item whose id is already held replaces the earlier item and keeps its position.
        if (element instanceof XMLComplexElement) {
            XMLElement id = ((XMLComplexElement) element).get("id");
            if (id != null && !id.toValue().isEmpty()) {
                key = id.toValue();
            }
        }
        if (key == null) {
            // Skips generated keys that are already taken, for example by an item whose id is
            // "#0".
            do {
                key = "#" + keyCounter++;
            } while (elements.containsKey(key));
        }
        elements.put(key, element);
    }

    public XMLElement getCollectionElement(String key) {
        return elements.get(key);
    }

    public void remove(String key) {
        elements.remove(key);
    }

    public void removeCollectionElement(XMLElement element) {
        // Removes by identity, because equals looks only at name and value.
        elements.values().removeIf(e -> e == element);
    }

    /**
     * Orders can repeat, since add assigns none. The first match in map order is returned.
     */
    public XMLElement getCollectionElementByOrder(int order) {
        for (XMLElement element : elements.values()) {
            if (element.getOrder() == order) {
                return element;
            }
        }
        return null;
    }

    public XMLElement getFirstCollectionElement() {
        for (XMLElement element : elements.values()) {
            return element;
        }
        return null;
    }

    /**
     * Sorts the items by ascending order, in place, and returns this collection.
     */
    public XMLCollectionElement sortElements() {
        List<Map.Entry<String, XMLElement>> entries = new ArrayList<>(elements.entrySet());
        // The sort is stable, so items with equal order keep their current relative order.
        entries.sort(Comparator.comparingInt(e -> e.getValue().getOrder()));
        // A LinkedHashMap cannot be reordered in place, so the map is rebuilt in sorted order.
        elements.clear();
        for (Map.Entry<String, XMLElement> entry : entries) {
            elements.put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * A new, mutable list of the items.
     */
    public List<XMLElement> getXMLElements() {
        return new ArrayList<>(elements.values());
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

}
