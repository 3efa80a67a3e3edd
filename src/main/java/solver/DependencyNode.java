/*
 * Plain mutable fields; state starts at 0, so a new node is unresolved.
 */
package solver;

/**
 * A resolved position: offset from its target node. State 1 marks it resolved.
 */
public class DependencyNode {
    public DependencyNode target;
    public int offset;
    public int state;
}
