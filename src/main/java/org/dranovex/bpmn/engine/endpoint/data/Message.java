package org.dranovex.bpmn.engine.endpoint.data;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The message sent to ExampleEndPointForReceiveTask; marshalled as a "message" root element with
 * a "content" child.
 */
@XmlRootElement(name = "message")
public class Message {

    /**
     * Null until set. JAXB leaves a null content out of the marshalled message element.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
