package config;

/**
 * Marks a builder that configures an encoder.
 */
public interface EncoderConfig<T extends EncoderConfig<T>> {
}
