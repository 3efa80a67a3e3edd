package config;

/**
 * Configuration of an encoder builder; the builders in the tree declare no methods of it.
 */
public interface EncoderConfig<T> {
}
