package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * One data source or program drawn on a canvas, in the colour of its state.
 */
public class CanvasObject {

	/**
	 * What a run shows of a program; a data source stays Normal.
	 */
	public static enum State {
		Normal(new Color(0xF4F4F4)), Running(new Color(0xFFE680)), Done(new Color(0x9CDB8F)), Error(
				new Color(0xF28C8C));

		/** the colour the object is filled with */
		public final Color color;

		private State(Color color) {
			this.color = color;
		}

		/**
		 * @return the state that shows a program's status in a run, Normal before it runs
		 */
		public static State of(Result.Status status) {
			if (status == null) {
				return Normal;
			}
			switch (status) {
			case RUNNING:
				return Running;
			case ERROR:
				return Error;
			default:
				return Done;
			}
		}
	}

	/** The size of every object, unscaled. */
	public static final int WIDTH = 120, HEIGHT = 40;

	/** The data source or program drawn. */
	public final Workflow.Node node;
	private State state = State.Normal;

	public CanvasObject(Workflow.Node node) {
		this.node = node;
	}

	/** @return the state it is drawn in */
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/** @return where it is drawn, unscaled */
	public Rectangle getBounds() {
		return new Rectangle(node.x, node.y, WIDTH, HEIGHT);
	}
}
