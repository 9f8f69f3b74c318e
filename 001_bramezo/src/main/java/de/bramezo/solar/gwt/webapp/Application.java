/*
 * Client entry point of the solar web app. It builds a full-window workbench with a logo in the
 * toolbar and attaches it to the page body. It then asks the server for the configuration to
 * choose the first view. A browser resize handler re-fits the window to the client area after a
 * short delay.
 */
package de.bramezo.solar.gwt.webapp;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import de.bramezo.gwt.AbstractAsyncCallback;
import de.bramezo.gwtswing.swing.GImageIcon;
import de.bramezo.gwtswing.swing.GLabel;
import de.bramezo.gwtswing.swing.GUIManager;
import de.bramezo.gwtswing.swing.GUtilities;
import de.bramezo.gwtswing.swing.border.GBorderFactory;
import de.bramezo.gwtswing.swing.border.SelectiveLineBorder;
import de.bramezo.log.Log;
import de.bramezo.solar.ConfigData;
import de.bramezo.solar.gwt.GwtSolarService;
import de.bramezo.solar.gwt.GwtSolarServiceAsync;
import de.bramezo.solar.gwt.ui.Overview;
import de.bramezo.solar.gwt.ui.Settings;
import de.bramezo.trizia.gwt.WorkbenchWindow;
import de.bramezo.util.gwt.GWTUtilities;
import de.bramezo.util.gwt.Instantiatable;
import de.bramezo.util.timer.TimerFactory;
import de.bramezo.util.timer.TimerInterface;
import de.bramezo.util.timer.TimerTask;

public class Application implements Runnable, Instantiatable
{
	private static Log LOG = Log.getLogger(Application.class);

	public Application()
	{
	}

	/**
	 * The window is opened before the RPC, so the workbench exists when the callback adds a view
	 * to it.
	 */
	public void run()
	{
		openMainWindow();

		GwtSolarServiceAsync service = GWT.create(GwtSolarService.class);
		// Binds the generated proxy to the servlet path before any call is made on it.
		GWTUtilities.prepareService((ServiceDefTarget) service, GwtSolarService.RELATIVE_SERVICE_PATH);
		service.getConfigData(new AbstractAsyncCallback<ConfigData>()
		{
			@Override
			public void onSuccess(ConfigData config)
			{
				// An empty inverter host is treated as not yet configured, so the user lands on
				// Settings; any non-empty host opens Overview.
				if (config.getInverterHost().isEmpty())
				{
					WorkbenchWindow.getInstance().addView(Settings.ID, false);
				}
				else
				{
					WorkbenchWindow.getInstance().addView(Overview.ID, false);
				}
			};
		});

	}

	protected void openMainWindow()
	{
		WorkbenchWindow window = new WorkbenchWindow();
		window.setUndecorated(true);
		// Matches the browser's current client area; later resizes are handled by the handler
		// below.
		window.setSize(Window.getClientWidth(), Window.getClientHeight());
		window.init();
		window.getGMenuBar().setVisible(true);
		// SelectiveLineBorder gets a width of 3 on one side only and 0 on the other three, drawn
		// in the component background color.
		window.getGToolBar().setBorder(new SelectiveLineBorder(GUIManager.getColor(".gwts-GComponent/background-color"), 0, 0, 3, 0));

		GImageIcon icon = new GImageIcon(GUtilities.getResource("de.bramezo.solar.gwt.ui", "/icons/logo.svg"), 200, 50);
		final GLabel logo = new GLabel(icon);
		logo.setOpaque(true);
		logo.setBackground(GUIManager.getColor(".gwts-GToolBar/background-color"));
		logo.setBorder(GBorderFactory.createEmptyBorder(0, 0, 0, 5));
		logo.getPeer().addClassName("gwts-GToolBar");
		logo.setBorder(new SelectiveLineBorder(GUIManager.getColor(".gwts-GComponent/background-color"), 0, 0, 3, 0));
		window.setToolbarLogo(logo);

		// The window must be attached to the body before validate so layout can measure real
		// sizes.
		GUtilities.addToWidget(Document.get().getBody(), window);
		window.validate();
		// Resize the window to the browser client area shortly after the browser was resized
		Window.addResizeHandler(new ResizeHandler()
		{
			public void onResize(ResizeEvent event)
			{
				// Each resize event creates its own timer, so a burst of events schedules several
				// delayed relayouts, each 200 ms after its event.
				TimerInterface timer = TimerFactory.getInstance().createTimer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void execute()
					{
						window.setBounds(0, 0, Window.getClientWidth(), Window.getClientHeight());
						window.revalidate();
					}

					// Empty, so cancelling the task has no effect.
					public void cancel()
					{
					}
				}, 200L);
			}
		});
	}
}
