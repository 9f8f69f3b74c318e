/*
 * Draws one day's values as a line on a fixed 720 by 200 canvas under a title. show sets the value
 * range from the data, the reference values and 0, then draws the hour grid, the value grid, the
 * reference lines and the curve. x and y turn minutes and values into pixels and depend on the min
 * and max that show has just set.
 */
package de.bramezo.solar.gwt.ui;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import de.bramezo.solar.GraphData;
import de.bramezo.solar.GraphEntry;

import java.util.Date;

/**
 * A day's curve over 0 to 24 h, with the value axis from the lowest to the highest value (0
 * included) and optional reference lines.
 */
class Graph extends Composite
{
	private static final int WIDTH = 720;
	private static final int HEIGHT = 200;
	private static final int LEFT = 60;
	private static final int TOP = 10;
	private static final int BOTTOM = 20;

	private Canvas canvas = Canvas.createIfSupported();
	private String unit;
	private double min;
	private double max;

	Graph(String title, String unit)
	{
		this.unit = unit;
		FlowPanel panel = new FlowPanel();
		panel.setStyleName("solar-Box");
		Label label = new Label(title);
		label.setStyleName("solar-BoxTitle");
		panel.add(label);
		canvas.setCoordinateSpaceWidth(WIDTH);
		canvas.setCoordinateSpaceHeight(HEIGHT);
		canvas.setPixelSize(WIDTH, HEIGHT);
		panel.add(canvas);
		initWidget(panel);
	}

	/**
	 * Draws the data's curve; the reference lines are drawn where their value is above 0, each
	 * with its text.
	 */
	void show(GraphData data, double reference1, String text1, double reference2, String text2)
	{
		min = 0;
		// Reference values count toward the range, so their lines stay on the plot.
		max = Math.max(0, Math.max(reference1, reference2));
		if (data.getMinimum() != null)
		{
			min = Math.min(min, data.getMinimum().getValue());
		}
		if (data.getMaximum() != null)
		{
			max = Math.max(max, data.getMaximum().getValue());
		}
		// min is at most 0 and max at least 0, so they match only when both are 0; widening to
		// 0..1 keeps y from dividing by zero.
		if (max == min)
		{
			max = min + 1;
		}
		Context2d context = canvas.getContext2d();
		context.clearRect(0, 0, WIDTH, HEIGHT);
		context.setFont("11px sans-serif");
		context.setLineWidth(1);
		context.setStrokeStyle("#cccccc");
		context.setFillStyle("#555555");
		for (int hour = 0; hour <= 24; hour += 3)
		{
			line(x(hour * 60), TOP, x(hour * 60), HEIGHT - BOTTOM);
			// Capped at 688, so the 24:00 label, whose line is at x 715, stays on the canvas.
			context.fillText(hour + ":00", Math.min(x(hour * 60) - 12, WIDTH - 32), HEIGHT - 5);
		}
		for (double value : new double[] {min, 0, max})
		{
			line(LEFT, y(value), WIDTH, y(value));
			context.fillText(Overview.WHOLE.format(value) + " " + unit, 2, y(value) + 4);
		}
		reference(reference1, text1, "#e07000");
		reference(reference2, text2, "#888888");
		context.setStrokeStyle("#1060c0");
		context.setLineWidth(2);
		context.beginPath();
		for (int i = 0; i < data.getData().size(); i++)
		{
			GraphEntry entry = data.getData().get(i);
			Date time = entry.getTime();
			// Hour and minute are read in the browser's time zone.
			double x = x(time.getHours() * 60 + time.getMinutes());
			if (i == 0)
			{
				context.moveTo(x, y(entry.getValue()));
			}
			else
			{
				context.lineTo(x, y(entry.getValue()));
			}
		}
		context.stroke();
	}

	private void reference(double value, String text, String color)
	{
		if (value > 0)
		{
			Context2d context = canvas.getContext2d();
			context.setStrokeStyle(color);
			context.setFillStyle(color);
			line(LEFT, y(value), WIDTH, y(value));
			// Text goes below the line when the line lies within 12 px of the top (y under 22),
			// and above it otherwise.
			context.fillText(text, WIDTH - 150, y(value) < TOP + 12 ? y(value) + 12 : y(value) - 3);
		}
	}

	private void line(double x1, double y1, double x2, double y2)
	{
		Context2d context = canvas.getContext2d();
		context.beginPath();
		context.moveTo(x1, y1);
		context.lineTo(x2, y2);
		context.stroke();
	}

	private double x(int minuteOfDay)
	{
		// Example: minute 720 gives 60 + 655 × 720 / 1440 = 387.5.
		return LEFT + (WIDTH - LEFT - 5) * minuteOfDay / 1440.0;
	}

	private double y(double value)
	{
		// min maps to y 180 and max to y 10; with a range of 0 to 4000, the value 2000 gives 180 −
		// 170 × 0.5 = 95.
		return HEIGHT - BOTTOM - (HEIGHT - BOTTOM - TOP) * (value - min) / (max - min);
	}
}
