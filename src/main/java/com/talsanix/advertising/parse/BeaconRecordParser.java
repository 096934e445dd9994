package com.talsanix.advertising.parse;

import java.util.ArrayList;
import java.util.List;

// SKELETON: compile-only placeholder, replaced by the issue that owns this class.
public class BeaconRecordParser {
    public static BeaconRecordParser getInstance() { return new BeaconRecordParser(); }
    public List<BeaconRecord> parse(byte[] scanRecord) { return new ArrayList<>(); }
}
