package de.bramezo.trizia.gwt;

import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import de.bramezo.gwtswing.swing.GComponent;
import de.bramezo.gwtswing.swing.GLabel;
import de.bramezo.log.Log;
import de.bramezo.util.Localizer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's window: a caption (unless undecorated), a menu bar, a tool bar with the logo and the
 * view area below them. Views are widgets opened by id, the class name their plugin's Reflection
 * creates; the menu bar gets an entry for each view opened, titled by the text of the view id in
 * the loaded bundles.
 */
public class WorkbenchWindow extends GComponent
{
	private static final Log LOG = Log.getLogger(WorkbenchWindow.class);

	private static WorkbenchWindow instance;

	private boolean undecorated;
	private int height;
	private MenuBar menu;
	private GComponent menuBar;
	private FlowPanel toolBarPanel;
	private GComponent toolBar;
	private GLabel logo;
	private SimplePanel viewArea;
	private Map<String, Widget> views = new HashMap<String, Widget>();

	/**
	 * The new window is the one getInstance returns.
	 */
	public WorkbenchWindow()
	{
		super(new FlowPanel());
		instance = this;
	}

	public static WorkbenchWindow getInstance()
	{
		return instance;
	}

	public void setUndecorated(boolean undecorated)
	{
		this.undecorated = undecorated;
	}

	public void setSize(int width, int height)
	{
		this.height = height;
		getWidget().setPixelSize(width, height);
	}

	public void setBounds(int x, int y, int width, int height)
	{
		getPeer().getStyle().setPosition(Position.ABSOLUTE);
		getPeer().getStyle().setLeft(x, Unit.PX);
		getPeer().getStyle().setTop(y, Unit.PX);
		setSize(width, height);
	}

	/**
	 * Builds the window's parts.
	 */
	public void init()
	{
		FlowPanel panel = (FlowPanel) getWidget();
		getPeer().addClassName("gwts-GComponent");
		getPeer().getStyle().setOverflow(Overflow.HIDDEN);
		if (!undecorated)
		{
			panel.add(new Label(Window.getTitle()));
		}
		menu = new MenuBar();
		menuBar = new GComponent(menu);
		panel.add(menu);
		toolBarPanel = new FlowPanel();
		toolBarPanel.addStyleName("gwts-GToolBar");
		toolBar = new GComponent(toolBarPanel);
		panel.add(toolBarPanel);
		viewArea = new SimplePanel();
		viewArea.getElement().getStyle().setOverflow(Overflow.AUTO);
		panel.add(viewArea);
	}

	public GComponent getGMenuBar()
	{
		return menuBar;
	}

	public GComponent getGToolBar()
	{
		return toolBar;
	}

	public void setToolbarLogo(GLabel logo)
	{
		if (this.logo != null)
		{
			toolBarPanel.remove(this.logo.getWidget());
		}
		this.logo = logo;
		toolBarPanel.insert(logo.getWidget(), 0);
	}

	/**
	 * Lays the window out: the view area takes the height the other parts leave. The window must
	 * be attached to the page.
	 */
	public void validate()
	{
		int used = 0;
		FlowPanel panel = (FlowPanel) getWidget();
		for (int i = 0; i < panel.getWidgetCount(); i++)
		{
			if (panel.getWidget(i) != viewArea)
			{
				used += panel.getWidget(i).getOffsetHeight();
			}
		}
		viewArea.setHeight(Math.max(0, height - used) + "px");
	}

	public void revalidate()
	{
		validate();
	}

	/**
	 * Shows the view: the one already open with this id, or a new one when newInstance is true or
	 * none is open.
	 */
	public void addView(final String viewId, boolean newInstance)
	{
		Widget view = views.get(viewId);
		if (view == null || newInstance)
		{
			view = (Widget) AbstractPluginLoader.newInstance(viewId);
			if (view == null)
			{
				LOG.error("No plugin creates the view " + viewId);
				return;
			}
			if (!views.containsKey(viewId))
			{
				menu.addItem(Localizer.getStringGlobally(viewId), () -> addView(viewId, false));
				// the menu bar may have grown
				validate();
			}
			views.put(viewId, view);
		}
		viewArea.setWidget(view);
	}
}
