/*
 * Places video components in a centred grid of equal blocks inside a container. The layout runs
 * again whenever the container is resized or moved, and after each add or remove. Remote
 * components are kept in insertion order by user id, and the optional local component is appended
 * last under key 0. Block size is a fixed fraction of the container: a fifth of its width and half
 * its height.
 */
package videochat.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ko;

public class TightPackingVideoManager implements ComponentListener {

    private static final boolean DEBUG = false;

    private final Container container;

    /**
     * Block width and row height as fractions of the container; with these values a row holds up
     * to 5 blocks and the grid up to 2 rows.
     */
    private double blockWidthRatio = 0.2f;
    private double rowHeightRatio = 0.5f;

    private Map<Long, Component> components = new LinkedHashMap<>();
    private Component localStreamComponent;

    public TightPackingVideoManager(Container container) {
        this.container = container;

        container.addComponentListener(this);
    }

    public void add(Long userId, Component component) {
        components.put(userId, component);
        container.add(component);
        doLayout();
    }

    public void setLocalStreamComponent(Component c) {
        // Returns without any change unless ko.n is set.
        if (!ko.n) {
            return;
        }
        // Detaches the old local component before storing the new one; passing null leaves no
        // local block in the grid.
        if (this.localStreamComponent != null) {
            container.remove(this.localStreamComponent);
        }
        this.localStreamComponent = c;
        if (this.localStreamComponent != null) {
            container.add(c);
        }
        doLayout();
    }

    public void doLayout() {

        // Works on a copy so the local component is placed last without entering the remote map
        // counted by getRemoteStreamCount.
        Map<Long, Component> components = new LinkedHashMap<>();
        components.putAll(this.components);
        if (localStreamComponent != null) {
            components.put(0l, localStreamComponent);
        }

        double blockHeight = container.getHeight() * rowHeightRatio;
        double blockWidth = container.getWidth() * blockWidthRatio;

        int maxBlocksPerRow = (int) Math.round(1.0 / blockWidthRatio);

        int maxRows = (int) Math.round(1.0 / rowHeightRatio);

        // Rows are fixed first, then blocks are spread evenly across them: 7 components give 2
        // rows of 4 and 3, not 5 and 2.
        int rows = (int) Math.ceil((double) components.size() / maxBlocksPerRow);
        if (rows > maxRows) {
            debugOut("TightPackingVideoLayoutManager has too many components for the requested height ratios");
        }

        int blocksPerRow = (int) Math.ceil((double) components.size() / rows);

        if (rows > maxRows) {
            debugOut("TightPackingVideoLayoutManager has too many components for the requested width ratios");
        }

        // Blocks are centred vertically. When the rows need more than the container height, the
        // spacer is zero and the lower rows extend past the bottom edge.
        double heightToFill = Math.min(rows * blockHeight, container.getHeight());
        double verticalSpacer = (container.getHeight() - heightToFill) / 2;

        debugOut("Blocks: " + components.size());
        debugOut("Rows: " + rows);
        debugOut("BlocksPerRow: " + blocksPerRow);
        debugOut("Container width: " + container.getWidth());

        int i = 0;
        for (Component comp : components.values()) {
            int column = i % blocksPerRow;
            int row = (i - column) / blocksPerRow;

            // Each row is centred on its own block count, so a shorter last row is centred too: in
            // a 1000-pixel container with 200-pixel blocks, a last row of 3 starts at x = 200.
            double horizontalSpacer = (container.getWidth() - Math.min(blocksPerRow, components.size() - (blocksPerRow * row)) * blockWidth) / 2;

            double y = (horizontalSpacer == 0) ? verticalSpacer + (row * blockHeight) : verticalSpacer + (row * blockHeight);
            double x = (horizontalSpacer == 0) ? column * blockWidth : horizontalSpacer + (column * blockWidth);

            debugOut(String.format("Layouting [%S] (%s;%s) to (%sx%s @ %s;%s)", comp, column, row, blockWidth, blockHeight, x, y));

            comp.setBounds((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(blockWidth), (int) Math.floor(blockHeight));

            comp.doLayout();
            comp.repaint();
            i++;
        }
    }

    private final void debugOut(String msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        doLayout();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        doLayout();
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // not required
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // not required
    }

    public int getRemoteStreamCount() {
        return components.size();
    }

    public void remove(Long clientId) {
        // An unknown id still triggers a relayout; only a component actually stored is taken out
        // of the container.
        Component component = components.remove(clientId);
        if (component != null) {
            container.remove(component);
        }
        doLayout();
    }
}
