/*
 * Local blacklist table for BlackListChecker, keyed by space-free model with the expected
 * manufacturer as value, seeded with one entry.
 */
package com.dranorix.peertopeer.p2p;

import java.util.HashMap;

class ManufacturerMap extends HashMap<String, String> {
    final BlackListChecker blackListChecker;

    ManufacturerMap(BlackListChecker checker) {
        super();
        blackListChecker = checker;
        this.put("C3000i", "ChangHong");
    }
}
