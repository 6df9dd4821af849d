package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * The app's settings, handed on to every part.
 */
public class DataSaveSettings implements Serializable {

    /**
     * Fixed so a settings object read back from an intent matches this class.
     */
    private static final long serialVersionUID = 1L;
}
