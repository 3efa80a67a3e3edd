/*
 * Each anchor owns one DependencyNode, created with it and never replaced.
 */
package solver;

/**
 * One side of a widget (left, right, top, bottom, baseline) with its resolution node.
 */
public class Anchor {
    public final DependencyNode node = new DependencyNode();
}
