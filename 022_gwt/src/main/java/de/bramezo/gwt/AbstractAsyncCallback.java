package de.bramezo.gwt;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import de.bramezo.log.Log;
import de.bramezo.util.Localizer;

/**
 * Callback of a GWT RPC call: subclasses handle the result, a failure is logged (with remote
 * logging on, the record reaches the server's log) and shown in a dialog.
 */
public abstract class AbstractAsyncCallback<T> implements AsyncCallback<T>
{
	private static final Log LOG = Log.getLogger(AbstractAsyncCallback.class);

	public AbstractAsyncCallback()
	{
	}

	@Override
	public void onFailure(Throwable caught)
	{
		LOG.error("Remote call failed: " + caught, caught);
		Localizer localizer = Localizer.getInstance("/localization/de.bramezo.gwt");
		final DialogBox dialog = new DialogBox(false, true);
		dialog.setText(localizer.getString("error.title"));
		FlowPanel panel = new FlowPanel();
		Label text = new Label(localizer.getString("error.text", "message", String.valueOf(caught.getMessage())));
		text.getElement().setId("gwt-error-text");
		panel.add(text);
		panel.add(new Button(localizer.getString("button.close"), (ClickHandler) event -> dialog.hide()));
		dialog.setWidget(panel);
		dialog.center();
	}
}
