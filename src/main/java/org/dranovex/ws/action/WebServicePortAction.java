package org.dranovex.ws.action;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.osgi.service.component.annotations.Component;
import org.dranovex.asaf.ASAFConfig;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.task.Task;
import org.dranovex.ws.YaoWebService;

/**
 * WebServicePortAction used for getting and setting the port of the web service. 
 */
@Component(property = {
        "action.name:String=wsPort", "action.group:String=ws",
        "action.menu.priority:Integer=520", "action.menu.path:String=settings#800"
}, service = AppAction.class)
public class WebServicePortAction extends AppAction
{

    private static final long serialVersionUID = 3286844311379446571L;

    @Override
    public Task<?, ?> processAction(ActionEvent event)
    {
        // Only the stored setting is changed; services already running keep their port until they
        // are activated again.
        String currentPort = ASAFConfig.getSetting(YaoWebService.KEY_WEB_SERVICE_PORT, YaoWebService.DEFAULT_WEB_SERVICE_PORT);
        String port = (String) JOptionPane.showInputDialog(null, 
                ResourceMap.getString("wsPort.Action.text"), 
                ResourceMap.getString("wsPort.Action.text"), 
                JOptionPane.PLAIN_MESSAGE, null, null, currentPort);
        // Cancel keeps the old port; any non-null input, even empty or non-numeric text, is
        // stored unchecked.
        if (port == null)
        {
            port = currentPort;
        }
        ASAFConfig.setSetting(YaoWebService.KEY_WEB_SERVICE_PORT, port);

        return null;
    }
}
