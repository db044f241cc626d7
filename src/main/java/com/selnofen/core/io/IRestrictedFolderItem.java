package com.selnofen.core.io;

import java.io.Serializable;

/**
 * An item of a restricted folder: stored under its timestamp, and skipped once no longer valid.
 */
public interface IRestrictedFolderItem extends Serializable {

    boolean isValid();

    long getItemTimestamp();
}
