package com.evdadex.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The account map of a wallet reply. No member is read, so every key is skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;
}
