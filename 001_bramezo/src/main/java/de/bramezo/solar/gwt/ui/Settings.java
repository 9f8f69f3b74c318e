/*
 * The config arrives asynchronously after the widgets are built; until then check does nothing and
 * save stays disabled. Key up and value change both run check, which passes each box to its config
 * value through set and enables save from the results. save sends the edited ConfigData object
 * itself and re-enables the button when the call returns.
 */
package de.bramezo.solar.gwt.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import de.bramezo.gwt.AbstractAsyncCallback;
import de.bramezo.solar.ConfigData;
import de.bramezo.solar.gwt.GwtSolarService;
import de.bramezo.solar.gwt.GwtSolarServiceAsync;
import de.bramezo.trizia.gwt.WorkbenchWindow;
import de.bramezo.util.gwt.GWTUtilities;
import de.bramezo.util.gwt.Instantiatable;

/**
 * Edits the inverter's host and port. Each input goes into ConfigData's validated values, which
 * refuse what does not fit (a host over 100 characters, a port outside 0 to 65535); saving is
 * possible while both hold the input and a host is given. After saving the Overview opens.
 */
public class Settings extends Composite implements Instantiatable
{
	public static final String ID = "de.bramezo.solar.gwt.ui.Settings";

	private GwtSolarServiceAsync service;
	private ConfigData config;
	private TextBox host = new TextBox();
	private TextBox port = new TextBox();
	private Label hostMessage = new Label();
	private Label portMessage = new Label();
	private Label status = new Label();
	private Button save = new Button(Localize.getString("settings.save"));

	public Settings()
	{
		service = GWT.create(GwtSolarService.class);
		GWTUtilities.prepareService((ServiceDefTarget) service, GwtSolarService.RELATIVE_SERVICE_PATH);
		FlowPanel panel = new FlowPanel();
		panel.setStyleName("solar-Box");
		Label title = new Label(Localize.getString("settings.title"));
		title.setStyleName("solar-BoxTitle");
		panel.add(title);
		Grid grid = new Grid(2, 3);
		grid.setText(0, 0, Localize.getString("settings.host"));
		grid.setWidget(0, 1, host);
		grid.setWidget(0, 2, hostMessage);
		grid.setText(1, 0, Localize.getString("settings.port"));
		grid.setWidget(1, 1, port);
		grid.setWidget(1, 2, portMessage);
		panel.add(grid);
		panel.add(save);
		panel.add(status);
		host.getElement().setId("settings-host");
		port.getElement().setId("settings-port");
		save.getElement().setId("settings-save");
		hostMessage.setStyleName("solar-Error");
		portMessage.setStyleName("solar-Error");
		host.setMaxLength(100);
		host.addKeyUpHandler(event -> check());
		host.addValueChangeHandler(event -> check());
		port.addKeyUpHandler(event -> check());
		port.addValueChangeHandler(event -> check());
		save.addClickHandler(event -> save());
		// Stays disabled until the config has loaded and check accepts it.
		save.setEnabled(false);
		initWidget(panel);

		service.getConfigData(new AbstractAsyncCallback<ConfigData>()
		{
			@Override
			public void onSuccess(ConfigData result)
			{
				config = result;
				// An empty host shows as an empty box; the port shows as its number.
				host.setValue(config.getInverterHost().isEmpty() ? "" : config.getInverterHost().getValue());
				port.setValue(String.valueOf(config.getInverterPort().getValue()));
				// Runs check on the loaded values, so save becomes available if they are
				// acceptable.
				check();
			}
		});
	}

	/**
	 * Puts the inputs into the config's values and shows what they refuse.
	 */
	private void check()
	{
		// Before the config arrives there is nothing to write into.
		if (config == null)
		{
			return;
		}
		boolean valid = set(host, hostMessage, () -> config.getInverterHost().setValue(host.getValue().trim()));
		// The set for the port runs before && valid, so both boxes are checked and both messages
		// shown even when the host fails.
		valid = set(port, portMessage, () -> config.getInverterPort().setValue(Integer.valueOf(Integer.parseInt(port.getValue().trim())))) && valid;
		// A host is required on top of both inputs being accepted.
		save.setEnabled(valid && config.getInverterHost().isNotEmpty());
	}

	private boolean set(TextBox box, Label message, Runnable setter)
	{
		try
		{
			// Example: port "80a" makes parseInt throw, so the message shows and the box gets the
			// invalid style.
			setter.run();
			message.setText("");
			box.removeStyleName("solar-Invalid");
			return true;
		}
		catch (IllegalArgumentException e)
		{
			// also a NumberFormatException
			message.setText(Localize.getString("settings.invalid", "message", e.getMessage()));
			box.addStyleName("solar-Invalid");
			return false;
		}
	}

	private void save()
	{
		// Disabled while the call runs, so the same config is not sent twice.
		save.setEnabled(false);
		// The server restarts the inverter connection, which takes some seconds.
		status.setText(Localize.getString("settings.saving"));
		service.saveConfigData(config, new AbstractAsyncCallback<Void>()
		{
			@Override
			public void onSuccess(Void result)
			{
				status.setText("");
				save.setEnabled(true);
				// Shows the Overview that is already open, or a new one if none is.
				WorkbenchWindow.getInstance().addView(Overview.ID, false);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				status.setText("");
				// Re-enabled so the user can retry; then the failure goes to the base callback.
				save.setEnabled(true);
				super.onFailure(caught);
			}
		});
	}
}
