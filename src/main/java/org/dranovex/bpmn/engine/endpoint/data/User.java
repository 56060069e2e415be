package org.dranovex.bpmn.engine.endpoint.data;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The user sent to ExampleEndPoint; marshalled as a "user" root element with "name" and "email"
 * children.
 */
@XmlRootElement(name = "user")
public class User {

    /**
     * Both fields stay null until set, and JAXB leaves a null field out of the marshalled user
     * element.
     */
    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
