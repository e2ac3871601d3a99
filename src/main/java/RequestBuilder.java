/*
 * Turns each kind of client request into one comma-separated text packet wrapped in a
 * RequestPacket. Each public request method assembles an array of parameter groups, every group a
 * string opening with its own numeric tag, and passes it with a numeric request type to
 * sendRequest. sendRequest picks the destination entry from ContactBook by that type, writes a
 * shared header ending in the group count, appends the groups and, for some destinations, pending
 * LogStore statistics. Shared helpers quote free text and build the device, application, pair and
 * selection groups.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds comma-separated request packets, one string per parameter group, and hands them to a
 * RequestPacket for the endpoint chosen by request type.
 */
public final class RequestBuilder {

    private static RequestBuilder instance;

    public static RequestBuilder getInstance() {
        if (instance == null) {
            instance = new RequestBuilder();
        }
        return instance;
    }

    /**
     * Returns the trimmed text, or an empty field for null. Text that still contains a comma after
     * trimming is wrapped in double quotes so it stays one field: " a,b " becomes "a,b" in quotes,
     * while " ab " becomes ab.
     */
    private static String quoteField(String string) {
        if (string == null) {
            return "";
        }
        if (string.trim().indexOf(',') > -1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append('"').append(string.trim()).append('"');
            return stringBuffer.toString();
        }
        return string.trim();
    }

    /**
     * Device group: tag 0, network properties 19 and 20, settings 114 and 129 written together
     * into one field with no separator between them, then the device locale, giving five
     * comma-separated fields.
     */
    private String buildDeviceInfo() {
        StringBuffer info = new StringBuffer();

        info.append(0).append(',');

        String buffer2 = AppLauncher.getNetworkProperty((short) 19);
        info.append(quoteField(buffer2)).append(',');

        buffer2 = AppLauncher.getNetworkProperty((short) 20);
        info.append(quoteField(buffer2)).append(',');

        info.append(quoteField(AppContext.getSetting((short) 114)));
        info.append(quoteField(AppContext.getSetting((short) 129)));
        info.append(',');

        buffer2 = System.getProperty("microedition.locale");
        info.append(quoteField(buffer2));

        return info.toString();
    }

    /**
     * Application group: tag 1 followed by network properties 2, 3, 6 and 24, each quoted, giving
     * five fields.
     */
    private String buildAppInfo() {
        StringBuffer info = new StringBuffer();

        info.append(1);
        info.append(',');

        String buffer2 = AppLauncher.getNetworkProperty((short) 2);
        info.append(quoteField(buffer2));
        info.append(',');

        buffer2 = AppLauncher.getNetworkProperty((short) 3);
        info.append(quoteField(buffer2));
        info.append(',');

        buffer2 = AppLauncher.getNetworkProperty((short) 6);
        info.append(quoteField(buffer2));
        info.append(',');

        buffer2 = AppLauncher.getNetworkProperty((short) 24);
        info.append(quoteField(buffer2));

        return info.toString();
    }

    /**
     * Each multi-choice grid is numbered row by row with one running counter, and each selected
     * cell adds its number: rows {false,true} and {true} give numbers 1 and 2 and the part
     * ",type,1,2,1,2". A non-empty text field adds ",type,2," plus its Base64 text; empty fields,
     * unselected grids and other item kinds add nothing, and with nothing added the result is an
     * empty string.
     */
    private static String buildSelectionParams(String fieldPrefix, ItemView itemView) {
        StringBuffer payload = new StringBuffer();
        int count = 0;

        Enumeration items = itemView.getElements().elements();
        while (items.hasMoreElements()) {
            int choiceCount;
            BaseItem item = (BaseItem) items.nextElement();
            MultiChoiceField choiceField;
            if (item instanceof MultiChoiceField) {
                StringBuffer body = new StringBuffer();
                choiceField = (MultiChoiceField) item;
                boolean[][] selections = (boolean[][]) choiceField.getValue();
                choiceCount = 0;
                int optionCounter = 0;

                if(selections != null) {
                    for (int rows = 0; rows < selections.length; ++rows) {
                        for (int cols = 0; cols < selections[rows].length; ++cols) {
                            if(selections[rows][cols]) {
                                ++choiceCount;
                                body.append(',').append(optionCounter);
                            }
                            ++optionCounter;
                        }
                    }
                }

                if (choiceCount > 0) {
                    String buffer2 = body.toString();
                    StringBuffer buf = new StringBuffer();
                    buf.append(',');
                    buf.append(choiceField.getType()).append(',');
                    buf.append(1);
                    buf.append(',');
                    buf.append(choiceCount);
                    buf.append(buffer2);
                    payload.append(buf.toString());
                    ++count;
                }

            } else if (item instanceof InputField) {
                InputField inputField = (InputField) item;
                String value = (String) inputField.getValue();
                if (value == null || value.length() <= 0) continue;
                payload.append(',');
                payload.append(inputField.getType()).append(',');
                payload.append(2).append(',');
                payload.append(Utils.encodeBase64Lines(value));
                ++count;
            }
        }

        if (count > 0) {
            // The inserts all go to position 0, so they appear in reverse order: prefix SKU with
            // two fields gives "3,SKU,2" followed directly by the field parts, each of which
            // begins with its own comma.
            payload.insert(0, count).insert(0, ',').insert(0, fieldPrefix).insert(0, ',').insert(0, 3);
        }

        return payload.toString();
    }

    /**
     * Seeds setting 101 from network property 6 only when it has no value yet, so a stored value
     * is kept.
     */
    private RequestBuilder() {
        String num = AppContext.getSetting((short) 101);
        if (num == null) {
            AppContext.setSetting((short) 101, AppLauncher.getNetworkProperty((short) 6));
        }
    }

    /**
     * Sends type 0 with three groups: tag 5 with the menu id of the Album cached under itemId,
     * then the application and device groups. The cast requires that cache entry to be an Album.
     */
    public final RequestPacket requestItemDetail(String itemId, StringCallback stringCallback) throws ProtocolException {
        String[] paramFields = new String[3];

        StringBuffer detailStr = new StringBuffer();
        detailStr.append(5);
        detailStr.append(',');
        detailStr.append(quoteField(((Album) CacheRegistry.getMdCache().fetch((Object) itemId)).getMenuId()));
        paramFields[0] = detailStr.toString();

        paramFields[1] = buildAppInfo();

        paramFields[2] = buildDeviceInfo();

        return sendRequest(0, itemId, paramFields, null, stringCallback);
    }

    /**
     * pmethod selects request type 0 when true and 3 when false; both carry the pair group and the
     * device group.
     */
    public final RequestPacket requestSubmit(boolean pmethod, String name, String key, String value, StringCallback stringCallback) throws ProtocolException {
        String[] params = new String[2];
        params[0] = buildPairCommand(key, value);

        params[1] = buildDeviceInfo();

        return sendRequest(pmethod ? 0 : 3, name, params, null, stringCallback);
    }

    /**
     * Pair group "4,value,key": the value is written before the key.
     */
    private String buildPairCommand(String key, String value) {
        StringBuffer pair = new StringBuffer();
        pair.append(4);
        pair.append(',');
        pair.append(quoteField(value));
        pair.append(',');
        pair.append(quoteField(key));
        return pair.toString();
    }

    /**
     * The stream group holds tag 2, the SKU, the payment type and the quoted extra text; the SKU
     * also prefixes the optional selection group. Purchase type 1 sends request type 1, any other
     * type 2, and the payment's SMS messages travel with the packet.
     */
    public final RequestPacket requestStream(String name, String key, String value, PurchaseItem purchaseItem, PaymentInfo paymentInfo, String extra, ItemView itemView, StringCallback stringCallback) throws ProtocolException {
        String[] params;
        if (itemView == null) {
            params = new String[2];
        } else {
            params = new String[3];
        }

        StringBuffer streamMeta = new StringBuffer();
        streamMeta.append(2);
        streamMeta.append(',');
        streamMeta.append(purchaseItem.getSku());
        streamMeta.append(',');
        streamMeta.append(paymentInfo.getPaymentType());
        streamMeta.append(',');
        streamMeta.append(quoteField(extra));

        params[0] = streamMeta.toString();

        params[1] = buildPairCommand(key, value);

        if (itemView != null) {
            params[2] = buildSelectionParams(purchaseItem.getSku(), itemView);
        }

        return sendRequest(purchaseItem.getPurchaseType() == 1 ? 1 : 2, name, params, paymentInfo.getSmsMessages(), stringCallback);
    }

    /**
     * Type 4 with the pair group and, when itemView is given, a selection group prefixed by key.
     */
    public final RequestPacket requestRecord(String name, String key, String pairKey, String pairValue, ItemView itemView, StringCallback stringCallback) throws ProtocolException {
        String[] params;
        if (itemView == null) {
            params = new String[1];
        } else {
            params = new String[2];
        }

        params[0] = buildPairCommand(pairKey, pairValue);

        if (itemView != null) {
            params[1] = buildSelectionParams(key, itemView);
        }

        return sendRequest(4, name, params, null, stringCallback);
    }

    public final RequestPacket requestDelete(String url, StringCallback stringCallback) throws ProtocolException {
        return sendRequest(5, url, null, null, stringCallback);
    }

    public final RequestPacket requestPause(String url, StringCallback stringCallback) throws ProtocolException {
        return sendRequest(6, url, null, null, stringCallback);
    }

    public final RequestPacket requestStatus(StringCallback stringCallback) throws ProtocolException {
        String[] s = new String[1];

        s[0] = buildDeviceInfo();

        return sendRequest(13, null, s, null, stringCallback);
    }

    /**
     * The header is "1.1", the IMSI, setting 150, the name, the type and the count, then each
     * group after a comma. A null name or setting becomes an empty field through quoteField, and
     * any failure reading the IMSI becomes ProtocolException code 1.
     */
    private RequestPacket sendRequest(int type, String name, String[] params, Hashtable table, StringCallback stringCallback) throws ProtocolException {
        ContactBook phoneBook = ContactBook.getInstance();

        PhoneEntry number = phoneBook.select(type);

        StringBuffer stringBuffer = new StringBuffer();

        int paramCount;
        if (params == null) {
            paramCount = 0;
        } else {
            paramCount = params.length;
        }

        String statsString = null;
        // Statistics ride along only to destinations of type 3 and never on type 10, which already
        // carries them as its own group; the count is raised before the header is written so it
        // includes the extra group.
        if (type != 10 && number.getType() == 3) {
            Hashtable logStoreStats = LogStore.getInstance().getEntries();
            Date lastUpdate = LogStore.getInstance().getLastUpdated();
            if (logStoreStats != null && !logStoreStats.isEmpty()) {
                ++paramCount;
                statsString = encodeStats(logStoreStats, lastUpdate);
            }
        }

        stringBuffer.append("1.1").append(',');
        try {
            stringBuffer.append(AppLauncher.getImsi());
        } catch (Exception e) {
            throw new ProtocolException((byte) 1);
        }

        stringBuffer.append(',').append(quoteField(AppContext.getSetting((short) 150))).append(',');
        stringBuffer.append(quoteField(name));
        stringBuffer.append(',');
        stringBuffer.append(type).append(',');
        stringBuffer.append(paramCount);
        if (params != null) {
            for (int i = 0; i < params.length; ++i) {
                stringBuffer.append(',');
                stringBuffer.append(params[i]);
            }
        }

        if (statsString != null) {
            stringBuffer.append(',');
            stringBuffer.append(statsString);
            // The store is cleared once its contents are written into this packet, so the same
            // entries are not attached to a later request.
            LogStore.getInstance().clear();
        }

        String packet = stringBuffer.toString();
        String host = number.getHost();

        String path = number.getPath();
        // Host, path and transport type come from the chosen entry; table is non-null only for
        // stream requests.
        return new RequestPacket(table, packet, number.getType(), host, path, stringCallback);
    }

    /**
     * Map group "6,size,key,value,...": keys and values are written unquoted, in the Hashtable's
     * enumeration order, so one banner id gives "6,1,banner_id,<id>".
     */
    private static String encodeMap(Hashtable props) {
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append(6);
        stringBuffer.append(',').append(props.size());

        Enumeration enumeration = props.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Object value = props.get(key);
            stringBuffer.append(',').append(key);
            stringBuffer.append(',').append(value);
        }

        return stringBuffer.toString();
    }

    /**
     * Both arguments must be non-null, otherwise ProtocolException code 2. Sends type 9 under the
     * fixed name "id3_1" with the application group and a tag 10 group of node name, trackId and
     * "5", all unquoted.
     */
    public final RequestPacket requestTrackStats(Node node, String trackId, StringCallback stringCallback) throws ProtocolException {
        if (node != null && trackId != null) {
            String appInfo = buildAppInfo();

            StringBuffer trackInfo = new StringBuffer();
            trackInfo.append(10).append(',');
            trackInfo.append(node.getName()).append(',');
            trackInfo.append(trackId).append(',');
            trackInfo.append("5");

            return sendRequest(9, "id3_1", new String[]{appInfo, trackInfo.toString()}, null, stringCallback);
        } else {
            throw new ProtocolException((byte) 2);
        }
    }

    public final RequestPacket requestBannerAd(AdEntry adEntry, String url, StringCallback stringCallback) throws ProtocolException {
        if (adEntry != null && url != null) {
            Hashtable bannerAdId = new Hashtable(1);
            bannerAdId.put("banner_id", adEntry.getId());
            String encoded = RequestBuilder.encodeMap(bannerAdId);

            return sendRequest(7, url, new String[]{encoded}, null, stringCallback);
        } else {
            throw new ProtocolException((byte) 2);
        }
    }

    /**
     * Null arguments raise IllegalArgumentException here, unlike the ProtocolException of the
     * other checks.
     */
    public final RequestPacket requestUpload(Hashtable stats, Date lastUpdated, StringCallback stringCallback) throws ProtocolException {
        if (stats != null && lastUpdated != null) {
            String statsString = RequestBuilder.encodeStats(stats, lastUpdated);
            return sendRequest(10, null, new String[]{statsString}, null, stringCallback);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Statistics group: tag 8, the last-update time in ISO form, the number of counters, then per
     * counter its name, its number of counts and each key and value. One counter "a" holding x=3
     * gives "8,<time>,1,a,1,x,3".
     */
    private static String encodeStats(Hashtable stats, Date lastUpdated) {
        StringBuffer encoded = new StringBuffer();
        encoded.append(8);
        encoded.append(',');
        encoded.append(AppLauncher.toIsoString(lastUpdated));
        encoded.append(',').append(stats.size());
        encoded.append(',');

        // statsBuffer is the same buffer as encoded, so appends through either name build the
        // returned string.
        StringBuffer statsBuffer = encoded;
        Enumeration statKeys = stats.keys();

        while (statKeys.hasMoreElements()) {
            String key = (String) statKeys.nextElement();
            NameCounter nameCounter = (NameCounter) stats.get(key);
            statsBuffer.append(nameCounter.getName());
            statsBuffer.append(',');
            Hashtable counts = nameCounter.getCounts();
            statsBuffer.append(counts.size());
            statsBuffer.append(',');

            Enumeration nestedEnum = counts.keys();

            while (nestedEnum.hasMoreElements()) {
                key = (String) nestedEnum.nextElement();
                Object countValue = counts.get(key);
                statsBuffer.append(key);
                statsBuffer.append(',');
                statsBuffer.append(countValue);
                // A separator follows a pair only while another pair or counter remains, so the
                // last pair ends the string without a trailing comma.
                if (nestedEnum.hasMoreElements() || statKeys.hasMoreElements()) {
                    statsBuffer.append(',');
                }
            }
        }

        return encoded.toString();
    }

    /**
     * The email fills the name slot of the header, while the quoted name goes into a tag 9 group
     * sent as request type 11.
     */
    public final RequestPacket requestFeedback(String email, String name, StringCallback stringCallback) throws ProtocolException {
        StringBuffer body = new StringBuffer();
        body.append(9);
        body.append(',');
        body.append(quoteField(name));

        return sendRequest(11, email, new String[]{body.toString()}, null, stringCallback);
    }

}
