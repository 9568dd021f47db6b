/*
 * Stores the SMS application's data in MIDP record stores. A "General" store holds three settings
 * in one length-prefixed record. A "SMSProperties" store holds two-byte keys, mirrored in memory
 * by a sorted index of packed ints. Messages live in per-box stores named "Inbox", "Sent" and
 * "Draft", and contacts in "AddressBook" and "ZombieAddressBook". Most store accesses open, use
 * and close the store while holding ZipSMS.lock, and store errors are reported through
 * ErrorReporter or ignored rather than thrown. Saving a message outside the draft box adds a
 * reference to its contact and deleting it releases one; a contact whose count reaches zero moves
 * to the zombie store, where saveContact can revive it by phone number.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All fields and methods are static, so the cached settings, the current box name and the property
 * index are shared by every caller in the program.
 */
public final class SmsStorage {
    /**
     * Starts true so the first getter reads the General store; each save sets it again so the next
     * getter rereads what was just written.
     */
    private static boolean propertiesChanged = true;
    /**
     * Hours offset, kept as decimal text in the first field of the General record.
     */
    private static int timeZoneOffset;
    /**
     * Second General field, stored as the text TRUE or FALSE; any other stored text reads back as
     * false.
     */
    private static boolean useSendConfirmation = false;
    /**
     * Third General field; the empty default stands until a stored value is loaded.
     */
    private static String newSmsText = "";
    /**
     * Store name of the box most recently chosen by selectBox; null until the first selection, and
     * getBoxType maps it back to 0, 2 or 4.
     */
    private static String currentBoxName;
    /**
     * Sorted array of packed entries, each holding a key in the upper 16 bits and its
     * SMSProperties record id in the lower 16; key 3 in record 7 gives 3<<16|7 = 196615. It is
     * null until loadPropertyIndex first runs, and afterwards addProperty and removeProperty keep
     * it in step with the store.
     */
    private static int[] propertiesIndex;

    /**
     * Writes all three settings back at once, so changing the text also rewrites the time zone and
     * the confirmation flag.
     */
    public static final void setText(String text) {
        newSmsText = text;
        savePropertiesToStorage();
    }

    public static final String getText() {
        // Getters reparse the store only when propertiesChanged is set, so the first get after a
        // save reads the record and later gets return the cached fields.
        loadPropertiesFromStorage();
        return newSmsText;
    }

    public static final void setTimeZoneOffset(int hours) {
        timeZoneOffset = hours;
        savePropertiesToStorage();
    }

    public static final int getTimeZoneOffset() {
        loadPropertiesFromStorage();
        return timeZoneOffset;
    }

    /**
     * Field order here (time zone, confirmation flag, text) must match the read order in
     * loadPropertiesFromStorage.
     */
    private static void savePropertiesToStorage() {
        Vector<String> propertiesData = new Vector<String>();
        propertiesData.addElement(Integer.toString(timeZoneOffset));
        propertiesData.addElement(useSendConfirmation ? "TRUE" : "FALSE");
        propertiesData.addElement(newSmsText);
        saveGeneralRecords(propertiesData);
        // Marks the cache stale even though the fields already hold the saved values; if the write
        // failed, the next getter replaces the in-memory values with whatever the store still
        // holds.
        propertiesChanged = true;
    }

    private static void loadPropertiesFromStorage() {
        if (propertiesChanged) {
            Enumeration<String> elements = readGeneralRecords().elements();
            // Each field is read only if present, so a shorter record leaves the remaining fields
            // at their current values, and an empty store leaves all three unchanged.
            if (elements.hasMoreElements()) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing
                // here catches it.
                timeZoneOffset = Integer.parseInt(elements.nextElement());
            }
            if (elements.hasMoreElements()) {
                useSendConfirmation = elements.nextElement().equals("TRUE");
            }
            if (elements.hasMoreElements()) {
                newSmsText = elements.nextElement();
            }
            propertiesChanged = false;
        }
    }

    /**
     * Serialises the strings into one record: for each string, a two-byte big-endian length
     * followed by its ISO-8859-1 bytes. For "-2", "TRUE" and "" the result is 00 02 '-' '2' 00 04
     * 'T' 'R' 'U' 'E' 00 00, which is 12 bytes. The method holds both the class lock and
     * ZipSMS.lock.
     */
    private static synchronized void saveGeneralRecords(Vector<String> records) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("General", true);
                // The first pass sums the encoded text lengths so the buffer can be allocated
                // once: text bytes plus two prefix bytes per string, 6 + 3*2 = 12 in the example
                // above.
                int totalLength = 0;
                Enumeration<String> recordEnumeration1 = records.elements();
                while (recordEnumeration1.hasMoreElements()) {
                    totalLength += recordEnumeration1.nextElement().getBytes("ISO-8859-1").length;
                }
                Enumeration<String> recordEnumeration2 = records.elements();
                int bytePointer = 0;
                byte[] byteArray = new byte[totalLength + records.size() * 2];
                while (recordEnumeration2.hasMoreElements()) {
                    String currentString = recordEnumeration2.nextElement();
                    byte[] currentBytes = currentString.getBytes("ISO-8859-1");
                    int currentLength = currentBytes.length;
                    // The two-byte prefix can express lengths up to 65535 only.
                    if (currentLength > 65535) {
                        new Error("String too long!");
                    } else {
                        // The high byte goes first, then the low byte; each (byte) cast keeps only
                        // the low eight bits. For length 300, 300>>8 = 1 and 300 & 0xFF = 44, so
                        // the prefix is 01 2C.
                        byteArray[bytePointer++] = (byte) (currentLength >> 8);
                        byteArray[bytePointer++] = (byte) currentLength;
                    }
                    for (int i = 0; i < currentLength; i++) {
                        // String bytes are copied just after their prefix, which is why the
                        // destination is offset by bytePointer.
                        byteArray[i + bytePointer] = currentBytes[i];
                    }
                    bytePointer += currentLength;
                }
                // The settings live in a single record. The first save adds it, and later saves
                // overwrite record id 1, the id RMS assigns to the first record added to a new
                // store.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                } else {
                    recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } catch (UnsupportedEncodingException uee) {
                ErrorReporter.showError(uee);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * True when no settings record exists or nothing could be decoded from it.
     */
    public static final boolean isEmpty() {
        Vector<String> records = readGeneralRecords();
        return records.size() == 0;
    }

    /**
     * Inverse of saveGeneralRecords: reads record id 1 and splits it back into strings using their
     * two-byte length prefixes. Opening with create set to true means a missing store is created
     * empty and yields an empty vector.
     */
    private static Vector<String> readGeneralRecords() {
        Vector<String> recordStrings;
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            recordStrings = new Vector<String>();
            try {
                recordStore = RecordStore.openRecordStore("General", true);
                if (recordStore.getNumRecords() > 0) {
                    byte[] recordData = recordStore.getRecord(1);
                    int index = 0;
                    // The loop needs at least two bytes left for a length prefix, so a single
                    // trailing byte is ignored. For the record 00 02 '-' '2', the prefix gives
                    // length 2, index moves from 2 to 4 and the loop ends.
                    while (index < recordData.length - 1) {
                        // Rebuilds the big-endian length from the two prefix bytes, high byte
                        // first.
                        int length = Unsigned.unsignedByteToInt(recordData[index++]) << 8;
                        length |= Unsigned.unsignedByteToInt(recordData[index++]);
                        byte[] stringBytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            stringBytes[i] = recordData[i + index];
                        }
                        recordStrings.addElement(new String(stringBytes, "ISO-8859-1"));
                        index += length;
                    }
                }
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } catch (UnsupportedEncodingException uee) {
                ErrorReporter.showError(uee);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
        return recordStrings;
    }

    /**
     * Binary search for the lowest position in [start, end] whose entry carries key in its upper
     * 16 bits; returns that position or -1. It sorts the range first, and callers must pass a
     * non-empty range. With entries 65537, 131074 and 196615 (keys 1, 2, 3) and key 2: middle 1 is
     * not below 2, so high becomes 1; middle 0 has key 1 < 2, so low becomes 1; the loop stops and
     * position 1 matches.
     */
    public static final int findIndex(int start, int end, int key) {
        quickSort(propertiesIndex, start, end);
        int low = start;
        int high = end;
        while (low < high) {
            int middle = (low + high) / 2;
            if (propertiesIndex[middle] >>> 16 < key) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        if (propertiesIndex[low] >>> 16 == key) return low;
        return -1;
    }

    /**
     * Sorts array[start..end] inclusive in ascending order. The left recursion includes pivotIndex
     * because partition returns a split point, not the pivot's final position.
     */
    public static final void quickSort(int[] array, int start, int end) {
        if (start < end) {
            int pivotIndex = partition(array, start, end);
            quickSort(array, start, pivotIndex);
            quickSort(array, pivotIndex + 1, end);
        }
    }

    /**
     * Median of three: after the three compare-and-swaps, array[start] <= array[middle] <=
     * array[end], and the middle value becomes the pivot.
     */
    public static final int partition(int[] array, int start, int end) {
        int middle = (start + end) / 2;
        if (array[middle] > array[end]) {
            swap(array, middle, end);
        }
        if (array[start] > array[end]) {
            swap(array, start, end);
        }
        if (array[start] > array[middle]) {
            swap(array, start, middle);
        }
        int pivot = array[middle];
        int low = start - 1;
        int high = end + 1;
        // Each pass moves high down one step. When array[high] is at most the pivot, low advances
        // to the next element not below the pivot, and the two are swapped while low < high. Once
        // they meet or cross, high is the split: everything up to it is <= pivot and everything
        // after it is >= pivot.
        while (true) {
            high--;
            if (array[high] <= pivot) {
                do {
                    low++;
                } while (array[low] < pivot);
                if (low < high) {
                    swap(array, low, high);
                } else return high;
            }
        }
    }

    private static void swap(int[] array, int i, int j) {
        int temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }

    /**
     * Loads the index if needed, then searches it; the length check keeps findIndex from reading
     * position 0 of an empty array.
     */
    public static final boolean containsProperty(int key) {
        loadPropertyIndex();
        if (propertiesIndex.length == 0) {
            return false;
        }
        if (findIndex(0, propertiesIndex.length - 1, key) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Builds the in-memory index once per run. Each SMSProperties record's first two bytes are
     * read as a big-endian key and packed with the record id, then the array is sorted. A record
     * with bytes 00 05 and id 3 gives 5<<16|3 = 327683. Later calls return at once because the
     * field is non-null.
     */
    private static void loadPropertyIndex() {
        synchronized (ZipSMS.lock) {
            if (propertiesIndex == null) {
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore("SMSProperties", true);
                    RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                    int[] indexArray = new int[recordEnumeration.numRecords()];
                    for (int i = 0; i < indexArray.length; i++) {
                        int recordId = recordEnumeration.nextRecordId();
                        byte[] recordData = recordStore.getRecord(recordId);
                        int recordKey = Unsigned.unsignedByteToInt(recordData[0]) << 8;
                        recordKey |= Unsigned.unsignedByteToInt(recordData[1]);
                        indexArray[i] = (recordKey << 16) | recordId;
                    }
                    // An empty store produces a zero-length, non-null index, which
                    // containsProperty reads as having no properties.
                    if (indexArray.length != 0) {
                        quickSort(indexArray, 0, indexArray.length - 1);
                    }
                    propertiesIndex = indexArray;
                } catch (RecordStoreFullException rsfe) {
                    ErrorReporter.showError(rsfe);
                } catch (RecordStoreNotFoundException rsnfe) {
                    ErrorReporter.showError(rsnfe);
                } catch (RecordStoreException rse) {
                    ErrorReporter.showError(rse);
                } finally {
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreNotOpenException rsnoe) {
                            ErrorReporter.showError(rsnoe);
                        } catch (RecordStoreException rse) {
                            ErrorReporter.showError(rse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds key as a new two-byte record, storing its low 16 bits high byte first. It then appends
     * the packed entry to a copy of the index and re-sorts, so binary search keeps working.
     */
    public static final void addProperty(int key) {
        loadPropertyIndex();
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            // A key already present is ignored, so each key has at most one record.
            if (containsProperty(key)) return;
            try {
                recordStore = RecordStore.openRecordStore("SMSProperties", true);
                byte[] keyBytes = new byte[2];
                keyBytes[0] = (byte) (key >>> 8);
                keyBytes[1] = (byte) key;
                // addRecord returns the new record's id, which becomes the low half of the index
                // entry.
                int recordId = recordStore.addRecord(keyBytes, 0, keyBytes.length);
                int[] newPropertiesIndex = new int[propertiesIndex.length + 1];
                System.arraycopy(propertiesIndex, 0, newPropertiesIndex, 0, propertiesIndex.length);
                newPropertiesIndex[newPropertiesIndex.length - 1] = (key << 16) | recordId;
                if (newPropertiesIndex.length != 0) {
                    quickSort(newPropertiesIndex, 0, newPropertiesIndex.length - 1);
                }
                propertiesIndex = newPropertiesIndex;
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Deletes the record for key and builds a copy of the index without that entry. The copy
     * relies on the index being sorted by packed value: smaller entries are copied in place, the
     * target is skipped, and the rest shift left by one. An absent key returns before anything is
     * opened.
     */
    public static final void removeProperty(int key) {
        loadPropertyIndex();
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            if (!containsProperty(key)) return;
            try {
                recordStore = RecordStore.openRecordStore("SMSProperties", true);
                // The record id comes from the index rather than the store, so the index must
                // already match the store's contents.
                int recordId = getPropertyRecordId(key);
                recordStore.deleteRecord(recordId);
                int[] newPropertiesIndex = new int[propertiesIndex.length - 1];
                int i = 0;
                int targetKey = (key << 16) | recordId;
                while (propertiesIndex[i] < targetKey) {
                    newPropertiesIndex[i] = propertiesIndex[i];
                    i++;
                }
                i++;
                while (i < propertiesIndex.length) {
                    newPropertiesIndex[i - 1] = propertiesIndex[i];
                    i++;
                }
                propertiesIndex = newPropertiesIndex;
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Takes the low 16 bits of the matching entry; entry 327683 for key 5 gives 3. Returns -1 when
     * the key is absent.
     */
    private static int getPropertyRecordId(int key) {
        int index = findIndex(0, propertiesIndex.length - 1, key);
        if (index != -1) {
            return propertiesIndex[index] & 0xffff;
        }
        return -1;
    }

    /**
     * Maps a box type to its store name: 0 to Inbox, 2 to Sent and 4 to Draft. Any other value
     * shows an error alert and leaves currentBoxName at its previous value, so the caller opens
     * the previously selected box.
     */
    private static void selectBox(int boxType) {
        synchronized (ZipSMS.lock) {
            switch (boxType) {
                case 0:
                    currentBoxName = "Inbox";
                    break;
                case 2:
                    currentBoxName = "Sent";
                    break;
                case 4:
                    currentBoxName = "Draft";
                    break;
                default:
                    Dialogs.showAlert("Program Error", "Invalid MessageBox", AlertType.ERROR);
            }
        }
    }

    /**
     * Inverse of selectBox; returns -1 before any box has been selected.
     */
    public static final int getBoxType() {
        if (currentBoxName == null) return -1;
        if (currentBoxName.equals("Inbox")) return 0;
        if (currentBoxName.equals("Sent")) return 2;
        if (currentBoxName.equals("Draft")) return 4;
        return -1;
    }

    /**
     * Appends the serialised record to the chosen box. The returned id is read with
     * getNextRecordID just before addRecord, with both the class lock and ZipSMS.lock held; it
     * stays -1 only if a failure happens before that read.
     */
    public static final synchronized int saveMessage(int boxType, SmsRecord smsRecord) {
        RecordStore recordStore = null;
        int recordId = -1;
        synchronized (ZipSMS.lock) {
            selectBox(boxType);
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                // An empty text becomes a single space before serialising, and the change is made
                // on the caller's SmsRecord object too.
                if (smsRecord.text.length() == 0) {
                    smsRecord.text = " ";
                }
                byte[] data = smsRecord.toBytes();
                recordId = recordStore.getNextRecordID();
                recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            // Non-draft messages with a slot other than 65535 add one reference to their contact,
            // which deleteMessage later releases.
            if (smsRecord.info.slotIndex != 65535 & 4 != boxType) {
                incrementContactRef(smsRecord.info.slotIndex);
            }
            return recordId;
        }
    }

    /**
     * Deleting a message also drops its contact reference (except for drafts and messages with no
     * contact), and for the inbox also removes the property keyed by the message's record id. The
     * record is read before it is deleted so its contact slot is still known.
     */
    public static final void deleteMessage(int boxType, int recordId) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            selectBox(boxType);
            SmsRecord smsRecord = null;
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                byte[] data = recordStore.getRecord(recordId);
                smsRecord = SmsRecord.fromBytes(data, true);
                recordStore.deleteRecord(recordId);
            } catch (RecordStoreNotOpenException rsnoe) {
                ErrorReporter.showError(rsnoe);
            } catch (InvalidRecordIDException irie) {
                ErrorReporter.showError(irie);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            // Mirrors saveMessage: drafts and messages with no contact (slot 65535) never added a
            // reference, and a record that could not be read has none to release.
            if (boxType != 4 && smsRecord != null && smsRecord.info.slotIndex != 65535) {
                releaseContact(smsRecord.info.slotIndex);
            }
            if (boxType == 0) {
                // removeProperty returns early when no such key exists, so inbox messages without
                // a property need no separate check.
                removeProperty(recordId);
            }
        }
    }

    /**
     * Returns the ids of the box's records in the enumeration's order, which is unspecified
     * without a comparator. Returns null if opening or enumerating fails before the array is
     * created.
     */
    public static final int[] listRecordIds(int boxType) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            int[] recordIds = null;
            selectBox(boxType);
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                recordIds = new int[enumeration.numRecords()];
                int index = 0;
                while (enumeration.hasNextElement()) {
                    recordIds[index] = enumeration.nextRecordId();
                    index++;
                }
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            return recordIds;
        }
    }

    /**
     * withContact is passed on to SmsRecord.fromBytes. Returns null when the record cannot be
     * read.
     */
    public static final synchronized SmsRecord loadMessage(int boxType, int recordId, boolean withContact) {
        RecordStore recordStore = null;
        SmsRecord smsRecord = null;
        synchronized (ZipSMS.lock) {
            // Reselects only when the requested box differs from the current one; for valid types,
            // currentBoxName names boxType's store either way.
            if (boxType != getBoxType()) {
                selectBox(boxType);
            }
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                byte[] data = recordStore.getRecord(recordId);
                smsRecord = SmsRecord.fromBytes(data, withContact);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                // Runs on every call, whether the read succeeded or failed: with fewer than 51200
                // bytes free, the collector is asked to run before the store is closed.
                if (Runtime.getRuntime().freeMemory() < 51200L) {
                    System.gc();
                }
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            return smsRecord;
        }
    }

    /**
     * Number of records in the box, or -1 if the store cannot be opened or counted.
     */
    public static final int countMessages(int boxType) {
        RecordStore recordStore = null;
        int numRecords = -1;
        synchronized (ZipSMS.lock) {
            if (boxType != getBoxType()) {
                selectBox(boxType);
            }
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                numRecords = recordStore.getNumRecords();
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            return numRecords;
        }
    }

    /**
     * Deletes the zombie record with the smallest id. RMS hands out record ids in increasing
     * order, so that is the earliest-added zombie; for ids 4, 9 and 6 it deletes 4. The starting
     * value marks that no record was found, so an empty store deletes nothing.
     */
    public static final void removeOldestZombie() {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("ZombieAddressBook", true);
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                int oldestRecordId = 268435455;
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    if (oldestRecordId > recordId) {
                        oldestRecordId = recordId;
                    }
                }
                if (oldestRecordId != 268435455) {
                    recordStore.deleteRecord(oldestRecordId);
                }
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Drops the whole ZombieAddressBook store; a missing store or any other store error is
     * ignored. saveContact calls it when an OutOfMemoryError occurs.
     */
    private static void deleteZombieStore() {
        synchronized (ZipSMS.lock) {
            try {
                RecordStore.deleteRecordStore("ZombieAddressBook");
            } catch (RecordStoreNotFoundException rsnfe) {
                // Record store not found, no action needed
            } catch (RecordStoreException rse) {
                // Other exceptions, no action needed
            }
        }
    }

    /**
     * A contact's refCount is the number of messages that refer to it. This adds one and writes
     * the contact back to its slot. getContact returns an empty Contact for slot 65535 or on a
     * failed read.
     */
    public static final void incrementContactRef(int slotIndex) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            Contact contact = getContact(slotIndex);
            contact.refCount++;
            byte[] data = contact.toBytes();
            try {
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                // The AddressBook record id is the contact's slot, so the write replaces the
                // existing record in place.
                recordStore.setRecord(contact.slotIndex, data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Drops one reference. At zero, the contact leaves AddressBook and is appended to
     * ZombieAddressBook, so a later saveContact for the same phone can restore it; otherwise the
     * lowered count is written back to its slot. A contact with refCount 2 goes to 1 and stays,
     * while one with refCount 1 reaches 0 and becomes a zombie.
     */
    public static final void releaseContact(int slotIndex) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            Contact contact = getContact(slotIndex);
            contact.refCount--;
            if (contact.refCount == 0) {
                deleteContactRecord(contact.slotIndex);
                addZombieContact(contact);
            } else {
                byte[] data = contact.toBytes();
                try {
                    recordStore = RecordStore.openRecordStore("AddressBook", true);
                    recordStore.setRecord(contact.slotIndex, data, 0, data.length);
                } catch (RecordStoreFullException rsfe) {
                    ErrorReporter.showError(rsfe);
                } catch (RecordStoreNotFoundException rsnfe) {
                    ErrorReporter.showError(rsnfe);
                } catch (RecordStoreException rse) {
                    ErrorReporter.showError(rse);
                } finally {
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreNotOpenException rsnoe) {
                            ErrorReporter.showError(rsnoe);
                        } catch (RecordStoreException rse) {
                            ErrorReporter.showError(rse);
                        }
                    }
                }
            }
        }
    }

    /**
     * Evicts the oldest zombie when 20 or more are already stored, then appends the contact. The
     * new record gets an id in the zombie store, not its former AddressBook slot.
     */
    private static void addZombieContact(Contact contact) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("ZombieAddressBook", true);
                if (recordStore.getNumRecords() >= 20) {
                    removeOldestZombie();
                }
                byte[] data = contact.toBytes();
                recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Removes the AddressBook record whose id is slotIndex. An unknown id raises
     * InvalidRecordIDException, a RecordStoreException, which is reported.
     */
    private static void deleteContactRecord(int slotIndex) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                recordStore.deleteRecord(slotIndex);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Overwrites the slot with the given contact but keeps the stored refCount, so editing the
     * name or phone does not change how many messages refer to it. The passed Contact's refCount
     * is overwritten.
     */
    public static final void updateContact(int slotIndex, Contact contact) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            try {
                Contact existingContact = getContact(slotIndex);
                contact.refCount = existingContact.refCount;
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                byte[] data = contact.toBytes();
                recordStore.setRecord(slotIndex, data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
    }

    /**
     * Resolves a contact by phone and fills the passed object with the result instead of returning
     * it. An AddressBook match is reused as is. Otherwise a zombie match moves back into
     * AddressBook under a new slot with its stored count. Otherwise a new record with refCount 0
     * is added.
     */
    public static final synchronized void saveContact(Contact contact) {
        Vector<Contact> existingContacts = searchContacts(contact.phone);
        if (existingContacts.size() > 0) {
            // Only the first match is used when several records share the phone.
            Contact existingContact = existingContacts.firstElement();
            contact.slotIndex = existingContact.slotIndex;
            contact.name = existingContact.name;
            contact.phone = existingContact.phone;
            contact.refCount = existingContact.refCount;
            return;
        }
        Vector<Contact> zombieContacts = searchZombieContacts(contact.phone);
        if (zombieContacts.size() > 0) {
            Contact zombieContact = zombieContacts.firstElement();
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("ZombieAddressBook", true);
                // The zombie's slotIndex holds its id in ZombieAddressBook, set by searchRecords,
                // so that record is removed before the AddressBook insert.
                recordStore.deleteRecord(zombieContact.slotIndex);
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                byte[] data = zombieContact.toBytes();
                // addRecord returns the new AddressBook id, which replaces the zombie-store id.
                zombieContact.slotIndex = recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } catch (OutOfMemoryError oome) {
                // On OutOfMemoryError the whole zombie store is deleted, and the method still
                // copies the zombie's current fields into the contact.
                deleteZombieStore();
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            contact.slotIndex = zombieContact.slotIndex;
            contact.name = zombieContact.name;
            contact.phone = zombieContact.phone;
            contact.refCount = zombieContact.refCount;
            return;
        }
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            int slotIndex = -1;
            // A new contact starts with no references; incrementContactRef adds them as messages
            // are saved.
            contact.refCount = 0;
            try {
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                byte[] data = contact.toBytes();
                slotIndex = recordStore.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } catch (OutOfMemoryError oome) {
                deleteZombieStore();
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            // slotIndex stays -1 when opening or adding fails.
            contact.slotIndex = slotIndex;
        }
    }

    /**
     * Reads the AddressBook record at slotIndex and sets its slotIndex. It differs from
     * findContact in the 65535 shortcut and in never returning null.
     */
    public static final Contact getContact(int slotIndex) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            Contact contact = new Contact("", "");
            if (slotIndex != 65535) {
                try {
                    recordStore = RecordStore.openRecordStore("AddressBook", true);
                    byte[] data = recordStore.getRecord(slotIndex);
                    contact = Contact.fromBytes(data);
                    contact.slotIndex = slotIndex;
                } catch (RecordStoreFullException rsfe) {
                    ErrorReporter.showError(rsfe);
                } catch (RecordStoreNotFoundException rsnfe) {
                    ErrorReporter.showError(rsnfe);
                } catch (RecordStoreException rse) {
                    ErrorReporter.showError(rse);
                } finally {
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreNotOpenException rsnoe) {
                            ErrorReporter.showError(rsnoe);
                        } catch (RecordStoreException rse) {
                            ErrorReporter.showError(rse);
                        }
                    }
                }
            }
            return contact;
        }
    }

    /**
     * Same read as getContact, but without the 65535 shortcut, and it returns null when the record
     * cannot be read, so callers can detect a missing slot.
     */
    public static final Contact findContact(int slotIndex) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            Contact contact = null;
            try {
                recordStore = RecordStore.openRecordStore("AddressBook", true);
                byte[] data = recordStore.getRecord(slotIndex);
                contact = Contact.fromBytes(data);
                contact.slotIndex = slotIndex;
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            return contact;
        }
    }

    public static final Vector<Contact> searchContacts(String phone) {
        return searchRecords(phone, "AddressBook");
    }

    private static Vector<Contact> searchZombieContacts(String phone) {
        return searchRecords(phone, "ZombieAddressBook");
    }

    /**
     * Returns every record in storeName whose decoded phone equals phone, each with slotIndex set
     * to its record id in that store. The result is empty when nothing matches or the store cannot
     * be read. The filter decodes each candidate to compare phones, and the loop decodes the
     * matches again to build the results.
     */
    private static Vector<Contact> searchRecords(String phone, String storeName) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            Contact contact = new Contact("", "");
            contact.slotIndex = 65535;
            Vector<Contact> contactVector = new Vector<Contact>();
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                RecordFilter recordFilter = new RecordFilter() {
                    private final String value = phone;

                    public final boolean matches(byte[] candidate) {
                        Contact contact = Contact.fromBytes(candidate);
                        return contact.phone.equals(this.value);
                    }
                };
                RecordEnumeration enumeration = recordStore.enumerateRecords(recordFilter, null, false);
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    byte[] data = recordStore.getRecord(recordId);
                    contact = Contact.fromBytes(data);
                    contact.slotIndex = recordId;
                    contactVector.addElement(contact);
                }
            } catch (RecordStoreFullException rsfe) {
                // Only the store-full case also shows an alert to the user before reporting.
                Dialogs.showAlert(Strings.storeFullTitle, Strings.storeFullMessage, AlertType.ERROR);
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
            return contactVector;
        }
    }

    /**
     * Number of entries in the property index, loading it on first use.
     */
    public static final int getPropertyCount() {
        loadPropertyIndex();
        return propertiesIndex.length;
    }

    /**
     * Bytes still available to the box's store, as reported by getSizeAvailable. Returning inside
     * the try still runs the finally block, so the store is closed. Returns -1 when opening fails.
     */
    public static final int getFreeSize(int boxType) {
        synchronized (ZipSMS.lock) {
            RecordStore recordStore = null;
            selectBox(boxType);
            try {
                recordStore = RecordStore.openRecordStore(currentBoxName, true);
                return recordStore.getSizeAvailable();
            } catch (RecordStoreFullException rsfe) {
                ErrorReporter.showError(rsfe);
            } catch (RecordStoreNotFoundException rsnfe) {
                ErrorReporter.showError(rsnfe);
            } catch (RecordStoreException rse) {
                ErrorReporter.showError(rse);
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException rsnoe) {
                        ErrorReporter.showError(rsnoe);
                    } catch (RecordStoreException rse) {
                        ErrorReporter.showError(rse);
                    }
                }
            }
        }
        return -1;
    }
}
