/*
 * Publishes a SOAP register operation that takes a User and turns it into indented XML with JAXB.
 * The bytes go to the engine's endpoint service under the URI this component registers with, and
 * that service's result string is returned.
 */
package org.dranovex.bpmn.engine.endpoint;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.text.ParseException;

import javax.script.ScriptException;

import org.osgi.service.component.annotations.Component;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.endpoint.data.User;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.ws.WSEndPoint;
import org.dranovex.ws.YaoWebService;

@WebService
@Component(service = WSEndPoint.class,
        property = {
        "endpoint.uri:String=/dranovex/ws/_1685709515655/_2"
        })
public class ExampleEndPoint extends YaoWebService implements WSEndPoint {

    @WebMethod
    public @WebResult(name = "result")
    String register(@WebParam(name = "user") User user)
            throws JAXBException, ScriptException, ParseException {

        EndPointService endPointService = BPMEngine.getEngine().getServiceManager().getEndPointService();

        // A fresh JAXB context and marshaller are built on every call, and the context is bound to
        // User only.
        JAXBContext jaxbContext = JAXBContext.newInstance(org.dranovex.bpmn.engine.endpoint.data.User.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        jaxbMarshaller.setProperty(jakarta.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);

        StringWriter sw = new StringWriter();
        jaxbMarshaller.marshal(user, sw);

        // No process instance id is given (null), and getBytes encodes the XML with the platform
        // default charset.
        return endPointService.invokeEndPoint("/dranovex/ws/_1685709515655/_2", null, sw.toString().getBytes());
    }

}
