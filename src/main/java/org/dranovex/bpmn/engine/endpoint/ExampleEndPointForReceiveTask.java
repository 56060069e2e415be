/*
 * Publishes a SOAP receive operation that takes a Message and a process instance id and marshals
 * the message to indented XML with JAXB. It hands the bytes and the id to the engine's endpoint
 * service under the URI this component registers with, and returns that service's result.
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
import org.dranovex.bpmn.engine.endpoint.data.Message;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.ws.WSEndPoint;
import org.dranovex.ws.YaoWebService;

@WebService
@Component(service = WSEndPoint.class,
        property = {
                "endpoint.uri:String=/dranovex/ws/_1685709821889/_5"
        })
public class ExampleEndPointForReceiveTask extends YaoWebService implements WSEndPoint {

    @WebMethod
    public @WebResult(name = "result")
    String receive(@WebParam(name = "message") Message message, @WebParam(name = "instance_id") Long instanceId)
            throws JAXBException, ScriptException, ParseException {

        // The endpoint service is taken straight from the engine here rather than through
        // getServiceManager as in ExampleEndPoint.
        EndPointService endPointService = BPMEngine.getEngine().getEndPointService();

        JAXBContext jaxbContext = JAXBContext.newInstance(org.dranovex.bpmn.engine.endpoint.data.Message.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        jaxbMarshaller.setProperty(jakarta.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);

        StringWriter sw = new StringWriter();
        jaxbMarshaller.marshal(message, sw);

        // instanceId is passed on exactly as received and can be null when the caller leaves it
        // out. The URI literal must match the endpoint.uri property above.
        return endPointService.invokeEndPoint("/dranovex/ws/_1685709821889/_5", instanceId, sw.toString().getBytes());
    }

}
