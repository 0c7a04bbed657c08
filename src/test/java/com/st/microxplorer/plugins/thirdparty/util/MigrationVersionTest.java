/*
 * Sorts four MigrationVersion objects built against origin 2.1.0 and has applyStatus mark them,
 * then checks both the order and each status.
 */
package com.st.microxplorer.plugins.thirdparty.util;

import static org.junit.Assert.assertEquals;

import com.st.microxplorer.util.VersionDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MigrationVersionTest {

  @Test
  public void sortedVersionsGetBestNearestAndBreak() {
    VersionDescriptor origin = new VersionDescriptor("2.1.0");
    List<MigrationVersion> versions = new ArrayList<>();
    versions.add(new MigrationVersion("2.3.0", origin, false, true, true));
    versions.add(new MigrationVersion("3.0.0", origin, false, true, true));
    versions.add(new MigrationVersion("2.10.0", origin, false, true, true));
    versions.add(new MigrationVersion("4.0.0", origin, true, true, true));

    Collections.sort(versions);
    MigrationVersion.applyStatus(versions);

    // 4.0.0, the only entry built with the third argument true, sorts first and gets BEST. 2.10.0
    // sorts above 2.3.0, so version parts compare as numbers, and 2.3.0 is marked NEAREST. 3.0.0
    // comes last with COMPATIBILITY_BREAK, and 2.10.0 gets NONE.
    assertEquals("[4.0.0, 2.10.0, 2.3.0, 3.0.0]", versions.toString());
    assertEquals(MigrationVersion.Status.BEST, versions.get(0).getStatus());
    assertEquals(MigrationVersion.Status.NONE, versions.get(1).getStatus());
    assertEquals(MigrationVersion.Status.NEAREST, versions.get(2).getStatus());
    assertEquals(MigrationVersion.Status.COMPATIBILITY_BREAK, versions.get(3).getStatus());
  }
}
