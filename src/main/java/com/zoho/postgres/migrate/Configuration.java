package com.zoho.postgres.migrate;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Represent the common contract of configuration across different versions.
 */
@Getter
@ToString
@EqualsAndHashCode
@Builder
public class Configuration {

    /**
     * Old configuration.
     */
    private String oldKey;

    /**
     * Old configuration value.
     */
    private String oldValue;

    /**
     * New Configuration.
     */
    private String newKey;

    /**
     * New Configuration value.
     */
    private String newValue;

    /**
     * Creates Configuration.
     *
     * @param oldKey   The old key of configuration.
     * @param oldValue The old value of configuration.
     * @param newKey   The new key of configuration.
     * @param newValue The new value of configuration.
     */
    Configuration(String oldKey, String oldValue, String newKey, String newValue) {
        // Fields left unset by the builder stay null. handlePGConfiguration reads oldKey without
        // newKey as a removal, both keys as a rename, and newKey alone as an addition.
        this.oldKey = oldKey;
        this.oldValue = oldValue;
        this.newKey = newKey;
        this.newValue = newValue;

    }
}
