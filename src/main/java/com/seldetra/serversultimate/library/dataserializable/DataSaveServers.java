package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * One server's settings, handed to the service in its start intent.
 */
public class DataSaveServers implements Serializable {

    /**
     * The id is fixed, so an instance serialized into an intent still reads back after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    // "nodejs1" is the Node.js server
    public String general_servertype = "";
    /**
     * When true the run starts through su, as rootStartsThroughSu expects.
     */
    public boolean general_useroot = false;
    public boolean general_ports_portforwarding = false;

    // The user's script
    public String _nodejs_scriptlocation = "";
    // "type1-nopie-arm", "type2-pie-arm", anything else: chosen by SDK
    public String _nodejs_servertype = "";
    public boolean _nodejs_customstartcommand_enable = false;
    // May hold %locationscript%
    public String _nodejs_customstartcommand_data = "";
}
