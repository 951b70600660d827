// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.kabira.platform.switchconfig;

import java.util.List;

/**
 * One version of a configuration, with the root configuration objects that the host built from it.
 */
public class Version {

    public final String groupId;
    public final String groupKindId;
    public final String versionId;
    public final List<Object> roots;

    public Version(String groupId, String groupKindId, String versionId, List<Object> roots) {
        this.groupId = groupId;
        this.groupKindId = groupKindId;
        this.versionId = versionId;
        this.roots = roots;
    }
}
