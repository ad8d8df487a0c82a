package galnevia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The tool bars at the top of a window: the button bar (top_tool, with the dead-time meter) and
 * the supplemental bar of instrument settings (sup_tool) below it.
 */
public class ComplexToolBar extends JPanel {

	TopToolBar top_tool;
	SupplementalToolBar sup_tool;

	public ComplexToolBar(SpectrumMVC mvc, boolean live, int device_type) {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		top_tool = new TopToolBar(mvc, live);
		sup_tool = new SupplementalToolBar(mvc, device_type);
		// The bar spans the window: its add-ins' maximum widths would cap it below their minimum.
		sup_tool.setMaximumSize(new Dimension(Short.MAX_VALUE, sup_tool.getPreferredSize().height));

		add(top_tool);
		add(sup_tool);
	}

	/**
	 * Enables or disables the instrument controls of both bars.
	 */
	public void setEnableState(boolean b) {
		top_tool.setEnableState(b);
		setTreeEnabled(sup_tool, b);
	}

	private void setTreeEnabled(Container c, boolean b) {
		for (Component child : c.getComponents()) {
			child.setEnabled(b);
			if (child instanceof Container)	setTreeEnabled((Container)child, b);
		}
	}

	public void toggleSupToolBar(boolean b) {
		sup_tool.setVisible(b);
		revalidate();
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (getParent() != null)	getParent().revalidate();
	}
}
