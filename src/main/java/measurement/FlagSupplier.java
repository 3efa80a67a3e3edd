/*
 * Single-method interface, so a lambda can supply a flag's value.
 */
package measurement;

/**
 * Supplies the current value of a measurement flag.
 */
public interface FlagSupplier {
    Object get();
}
