/*
 * Role data that the game reports, with the event that it belongs to.
 */
package com.norriria.proxy;

public class ProxyRole {
    private String eventname;
    private String rolelevel;
    private String rolename;

    public String getEventname() {
        return eventname;
    }

    public void setEventname(String eventname) {
        this.eventname = eventname;
    }

    public String getRolelevel() {
        return rolelevel;
    }

    public void setRolelevel(String rolelevel) {
        this.rolelevel = rolelevel;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }
}
