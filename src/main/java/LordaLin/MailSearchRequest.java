/*
 * Turns a parsed mail query into a list request URL and turns insert values into a request body.
 * The query visitor calls checkFilterField, visitFilterGroup and applyOperator for each condition.
 * applyOperator leaves its translated term in currentFilterName and currentFilter, which
 * visitFilterGroup then stores in the inherited filters map or merges into one OR term.
 * buildQueryParams runs after the visit: it adds the label and page token, splits label lists,
 * folds every free-text term into the single "q" parameter and builds requestUrl. setQueryText
 * must be called before buildQueryParams for its id or page token to take effect.
 */
package LordaLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class MailSearchRequest extends BaseFilterQuery {


    /** True once the key column is compared for equality or an id was given as query text */
    private boolean idFilterSet = false;
    /**
     * Page token taken from the query text by setQueryText; it is sent as the pageToken parameter
     * only when it is not empty.
     */
    private String pageToken;
    /** Set by applyOperator */
    private String currentFilterName;
    /** Set by applyOperator */
    private FilterValue currentFilter;
    /** True while the operands of an OR group are visited */
    private boolean orMode = false;
    /** True if a filter field other than Id or ThreadId was seen */
    private boolean nonIdFilterSet = false;
    /**
     * Defaults to true and changes only when an IncludeAttachmentData condition is applied; that
     * condition itself is never sent.
     */
    private boolean includeAttachmentData = true;

    public MailSearchRequest(SearchConfig config, QueryContext data) {
        super(config, data);
    }

    @Override
    public boolean checkFilterField(FilterField field) {
        // Because && binds tighter than ||, the flag turns true for any field name other than Id
        // or ThreadId (compared ignoring case) and then stays true. Returning true accepts every
        // field, so this method only records what was seen.
        nonIdFilterSet = nonIdFilterSet || !StringUtil.equalsIgnoreCase(field.getName(), "Id") && !StringUtil.equalsIgnoreCase(field.getName(),"ThreadId");
        return true;
    }

    @Override
    protected void buildQueryParams() throws ConnectorException {
        String labelId = table.getProperty("other:labelId");
        // The table's label restricts a SELECT only when no id filter was set, so a message asked
        // for by id is not scoped to the label.
        if (mode == Mode.SELECT && !StringUtil.isEmpty(labelId)) {
            if (!idFilterSet) {
                filters.put("labelId", new FilterValue("labelIds", labelId));
            }
        }
        if (!StringUtil.isEmpty(pageToken)) {
            filters.put("pageToken", new FilterValue("pageToken", pageToken));
        }

        // IncludeAttachmentData was already read in applyOperator, so it is removed here to keep
        // it out of the URL.
        if(filters.containsKey("includeattachmentdata")) {
            filters.remove("includeattachmentdata");
        }

        // A comma list becomes several entries that all carry the name labelIds, keyed labelids0,
        // labelids1 and so on; for example "A,B" gives labelids0=A and labelids1=B, so the
        // parameter repeats once per label.
        if(filters.containsKey("labelids")) {
            String[] filterValue = StringUtil.split(filters.get("labelids").getValue(),",");
            filters.remove("labelids");
            for (int i = 0; i < filterValue.length; i++) {
                filters.put("labelids" + i, new FilterValue("labelIds",  filterValue[i]));
            }
        }
        // Must run before buildUrl so that query-filter terms leave the map and reach the URL only
        // inside "q".
        combineFreeTextTerms();
        requestUrl = buildUrl(filters, QueryBuilder.getResourcePath(mode, table.getName()),true, true);
    }
    /** Include any free text terms in 'q' (free text search term) */
    private void combineFreeTextTerms() throws ConnectorException{
        FilterValue item;
        StringBuilder clause = new StringBuilder();
        // Each entry whose metadata marks it as a query filter is written as name:value and
        // removed; the merged OR entry is already finished query text and is appended as it
        // stands. For example from:"a" and subject:"b" give q = from:"a" subject:"b".
        for(String key :  StringUtil.getKeys(filters)){
            item = filters.get(key);
            if(item.getMeta() != null && (StringUtil.toBoolean(item.getMeta().getProperty("other:queryFilter"), false))){
                String fName = item.getName(), fVal = item.getValue();
                clause.append(fName).append(":").append(fVal).append(" ");
                filters.remove(key);
            }else if(StringUtil.equalsIgnoreCase(key, "OR")){
                clause.append((item.getValue())).append(" ");
                filters.remove(key);
            }
        }
        // An existing "q" entry wins; the collected terms are then dropped, since they were
        // already removed from the map.
        if(clause.length() > 0 && !filters.containsKey("q")) {
            filters.put("q",new FilterValue("q", clause.toString().trim()));
        }
    }
    /*
     * For OR queries, store all terms. After traversing, if a valid OR query is constructed, build the query text and return the value.
     * Else, add AND query terms back to the filter collection
     */
    @Override
    public boolean visitFilterGroup(QueryValue item, ArrayList<FilterValue> clauses, boolean notClause) throws ConnectorException {
        boolean success;
        // A compound node is visited recursively, left operand then right; any other node goes to
        // the base visit, which handles the single condition.
        if(item instanceof CompoundValue){
            StringBuilder orValue = new StringBuilder();
            // orMode is set before each operand, and again before the right one, because a nested
            // OR in the left operand clears it when that group finishes.
            orMode = ((CompoundValue)item).getConnector() == Connector.Or;
            boolean leftSuccess = visitFilterGroup(((CompoundValue)item).getLeft(), clauses, notClause);
            // The left result is saved here because visiting the right operand overwrites
            // currentFilterName and currentFilter.
            String leftFilterName = currentFilterName;
            FilterValue leftFilter = currentFilter;
            orMode = ((CompoundValue)item).getConnector() == Connector.Or;
            boolean rightSuccess = visitFilterGroup(((CompoundValue)item).getRight(), clauses, notClause);
            // Combine both operands of a valid OR group into one free text term
            if(((CompoundValue)item).getConnector() == Connector.Or){
                orMode = false;
                if (leftSuccess && rightSuccess) {
                    // A left operand that is itself a merged OR already holds finished text and is
                    // used as is; any other term is wrapped as (name:"value"). For example from=a
                    // OR to=b gives (from:"a")  OR (to:"b"), kept under the name OR with an empty
                    // filter name.
                    boolean firstTerm = StringUtil.equalsIgnoreCase(leftFilterName, "OR");
                    orValue.append(firstTerm?  leftFilter.getValue(): ("(" + leftFilter.getName() + ":\"" + leftFilter.getValue() + "\")"));
                    orValue.append("  OR " + "(" + this.currentFilter.getName() + ":\"" + this.currentFilter.getValue() + "\")");
                    currentFilterName = "OR";
                    currentFilter = new FilterValue("", orValue.toString());
                }
            }
            // A group succeeds only when both operands do; on failure nothing below is stored for
            // it.
            success = leftSuccess && rightSuccess;
        } else {
            success = super.visitFilterGroup(item, clauses, notClause);
        }
        if (success) {
            // Terms inside an OR are held back and only the merged term is stored, once orMode has
            // been cleared at the end of the group; terms outside an OR are stored one by one
            // under their lower-case filter name.
            if (!orMode) {
                // A further OR group joins the one stored, unless it holds it (a nested OR)
                FilterValue stored = filters.get(currentFilterName.toLowerCase());
                // The contains check skips a nested OR, whose merged text already includes the
                // stored one; two separate OR groups are joined with a space into one entry.
                if (StringUtil.equalsIgnoreCase(currentFilterName, "OR") && stored != null && !currentFilter.getValue().contains(stored.getValue())) {
                    currentFilter = new FilterValue("", stored.getValue() + " " + currentFilter.getValue());
                }
                this.filters.put(currentFilterName.toLowerCase(), currentFilter);
            }
            // Even a stored term fails here when it is a partial filter, which also logs an
            // unsupported-filter error.
            success = checkPartialFilter(currentFilter.getMeta(), currentFilter.getOperator());
        }
        return success;
    }
    private boolean checkPartialFilter(FieldMeta field, Operator op) throws ConnectorException {
        // && binds first, so LIKE is refused for every field and a field flagged isPartialFilter
        // is refused for every operator; a null meta only skips the flag check.
        boolean partialFilter = field != null && StringUtil.toBoolean(field.getProperty("other:isPartialFilter"), false) || op == Operator.LIKE;
        if (partialFilter) {
            errors.add(new ParseError(ErrorCode.UNSUPPORTED_FILTER, ErrorLocation.Where));
        }
        return !partialFilter;
    }

    /** Translate filter name and operator to API syntax */
    @Override
    public boolean applyOperator(Operator op, FilterItem leftItem, FilterItem rightItem, boolean flipped) throws ConnectorException {
        boolean canFilter = StringUtil.toBoolean(leftItem.meta.getProperty("other:filterable"), false);
        boolean supportedOp = QueryParams.supportsOperator(leftItem.meta.getProperty("other:supportedoperators"),op);
        boolean isQueryFilter = StringUtil.toBoolean(leftItem.meta.getProperty("other:queryFilter"), false);
        boolean isEmail = StringUtil.toBoolean(leftItem.meta.getProperty("other:isEmail"), false);
        // Inside an OR only query-filter fields are allowed, because OR terms can only be
        // expressed in the free text "q"; a rejected condition returns false without touching
        // currentFilter.
        boolean unsupportedOrOp = !(canFilter && supportedOp && (!orMode || isQueryFilter));

        if (unsupportedOrOp) {
            return false;
        }
        // use the filter name from the metadata if there is one
        leftItem.text = StringUtil.defaultIfEmpty(leftItem.meta.getProperty("other:filtername"),leftItem.text);
        if (isEmail) {
            // A value written as Name <addr> is cut down to the text between the first '<' and the
            // first '>', here addr.
            if (StringUtil.contains(rightItem.text,"<",false) && StringUtil.contains(rightItem.text,">",false) ) {
                rightItem.text = rightItem.text.substring(rightItem.text.indexOf("<")+1, rightItem.text.indexOf(">"));
            }
        }
        // For date filters, map to before/after universal operators
        if(leftItem.meta.getDataType() == 93){
            DateTime dt = new DateTime().parse(rightItem.text);
            // If equality comparison, build filter indicating date between absolute values
            if(op == Operator.EQUAL){
                dt.addDays(-1);
                leftItem.text = "after";
                rightItem.text = dt.format("yyyy/MM/dd");
                dt.addDays(2);
                rightItem.text += " before:" + dt.format("yyyy/MM/dd");
            }
            // Greater-than and greater-or-equal both become after:D-1, and less-than and
            // less-or-equal both become before:D+1, so the strict and non-strict forms give the
            // same term.
            if (op == Operator.BIGGER || op == Operator.BIGGER_EQUAL) {
                leftItem.text = "after";
                dt.addDays(-1);
                rightItem.text = dt.format("yyyy/MM/dd");
            }else if(op == Operator.SMALLER || op == Operator.SMALLER_EQUAL){
                leftItem.text = "before";
                dt.addDays(1);
                rightItem.text = dt.format("yyyy/MM/dd");
            }
        }else if(isQueryFilter && this.mode == Mode.SELECT && !orMode){
            // encloses with quotes if used in universal queries and SELECT (an OR group quotes its own terms)
            rightItem.text = "\"" + rightItem.text + "\"";
        }
        // These two fields are the hand-off to visitFilterGroup, which reads them to store or
        // merge the term.
        currentFilterName = leftItem.text;
        currentFilter = new FilterValue(leftItem.text, rightItem.text, op, leftItem.meta );
        // Only an equality test on the key column counts; once set the flag stays true and keeps
        // the table's label out of the request.
        idFilterSet |= leftItem.meta.isKey() && op == Operator.EQUAL;

        if (StringUtil.equalsIgnoreCase(leftItem.text,"IncludeAttachmentData")) {
            // A value that is not a recognised boolean keeps attachments included, since the
            // fallback is true.
            includeAttachmentData = StringUtil.toBoolean(rightItem.text, true);
        }
        return true;
    }
    /*
     * Build the request body: a raw MIME message when isDraft is set, else a JSON object of the insert values
     */
    public String buildRawMessage(boolean isDraft) throws ConnectorException {
        String msg;
        // For a draft, to, from, subject, content, cc and bcc come from the insert values, with ""
        // for any not given; the MIME text is base64-encoded and wrapped as a JSON object with a
        // raw member.
        if(isDraft) {
            String to = getFilterValue("to");
            String from = getFilterValue("from");
            String subject = getFilterValue("subject");
            String text = getFilterValue("content");
            String cc = getFilterValue("cc");
            String bcc = getFilterValue("bcc");
            String attachmentPath = getFilterValue("attachmentpath");
            ArrayList<String> attachmentPathList = new ArrayList<String>();
            // The list starts with one path; a directory there is expanded into its files while
            // the message is built.
            attachmentPathList.add(attachmentPath);

            msg = StringUtil.encodeBase64String(buildMimeMessage(to, from, subject, text, attachmentPathList, cc, bcc));
            return wrapJsonRaw(msg);
        }else{
            FilterValue value;
            String filterName, insertName;
            JsonBuilder message = new JsonBuilder();
            for(String name : StringUtil.getKeys(insertValues)){
                value = insertValues.get(name);
                // Read-only fields are skipped; every other value goes in as a string under its
                // insertname property, or under its lower-case name when that property is empty.
                if(!value.getMeta().isReadOnly()) {
                    insertName = value.getMeta().getProperty("other:insertname");
                    filterName = StringUtil.isEmpty(insertName) ? value.getName().toLowerCase() : insertName;
                    message.put("/json/" + filterName, value.getValue(), JsonFormat.STRING);
                }
            }
            return message.toString();
        }
    }

    public static String buildMimeMessage( String to, String from, String subject, String text, ArrayList<String> attachmentPathList, String cc, String bcc) throws ConnectorException {
        StringBuilder sb = new StringBuilder();
        // To is always written, empty when not given; From, Cc and Bcc are written only when set.
        sb.append("To: ").append(to).append("\n");

        if(!StringUtil.isEmpty(from)){
            sb.append("From: ").append(from).append("\n");
        }
        if(!StringUtil.isEmpty(cc)){
            sb.append("Cc: ").append(cc).append("\n");
        }
        if(!StringUtil.isEmpty(bcc)){
            sb.append("Bcc: ").append(bcc).append("\n");
        }
        // The subject is sent as a UTF-8 base64 encoded word, so non-ASCII text survives in the
        // header.
        subject = StringUtil.encodeBase64String(subject);
        sb.append("Subject: ").append("=?utf-8?B?" + subject + "?=").append("\n");
        sb.append("MIME-Version: 1.0").append("\n");
        sb.append("Content-Type: multipart/mixed; boundary=\"").append("####CData.IHttpService.Boundary.CData.IHttpService####").append("\"\n\n");
        // Text part of the message.
        sb.append("--").append("####CData.IHttpService.Boundary.CData.IHttpService####").append("\n");
        // Without text the first part is an empty section; the boundary line before it is still
        // written.
        if(!StringUtil.isEmpty(text)) {
            sb.append("Content-Type: text/plain; charset=utf-8").append("\n");
            sb.append("Content-Transfer-Encoding: 8bit").append("\n\n");
            sb.append(text).append("\n");
        }
        long totalSize = 0;
        // size() is read on each pass, so file paths that addAttachments appends for a directory
        // are handled later in this same loop.
        for (int i = 0; i < attachmentPathList.size(); i++) {
            String attachmentPath = attachmentPathList.get(i);
            if (StringUtil.isEmpty(attachmentPath)) {
                continue;
            }
            if(StringUtil.isDirectory(attachmentPath)){
                addAttachments(attachmentPath,attachmentPathList);
            }else {
                String attachmentName = FileUtil.getFileName(attachmentPath);
                sb.append("--").append("####CData.IHttpService.Boundary.CData.IHttpService####").append("\n");
                sb.append("Content-Type: application/octet-stream; name=").append(attachmentName).append("\n");
                sb.append("Content-Transfer-Encoding: base64").append("\n");
                sb.append("Content-Disposition: attachment; filename=").append(attachmentName).append("\n\n");

                Object[] attachmentObj = readAttachment(attachmentPath);
                // The limit counts raw file bytes summed over all attachments: 2.62144E07 is
                // 26,214,400, which is 25 × 1,048,576. A 20 MB file and a 6 MB file together
                // exceed it and abort the message.
                totalSize += ((Long) attachmentObj[1]).longValue();
                if (totalSize > 2.62144E07) {
                    throw LocalizedException.create("500", "Attachments size exceeds the allowable limit of 25 MegaBytes.", new Object[0]);
                }
                sb.append(attachmentObj[0]).append("\n");
            }
        }
        // The closing boundary carries the trailing "--" that ends the multipart body.
        sb.append("--").append("####CData.IHttpService.Boundary.CData.IHttpService####").append("--").append("\n");
        return sb.toString();
    }
    private static void addAttachments(String attachmentPath, ArrayList<String> attachmentPathList) throws ConnectorException {
        try{
            // Only plain files one level down are added and subfolders are skipped; any listing
            // failure is rethrown as an ImapException.
            String[] attachments = StringUtil.listFiles(attachmentPath, "*");
            for(int i = 0;i < attachments.length; i++){
                if(!StringUtil.isDirectory(attachments[i])){
                    attachmentPathList.add(attachments[i]);
                }
            }
        }catch(Exception e){
            throw new ImapException(ExceptionUtil.getMessage(e));
        }
    }
    private static Object[] readAttachment(String fileName) throws ConnectorException {
        FileInputStream fin = null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        File f = new File(fileName);
        // The whole file is read into one array sized by its length; the result holds the base64
        // text at index 0 and the raw byte count as a Long at index 1.
        byte[] buff = new byte[(int)f.length()];

        try {
            fin = new FileInputStream(f);

            fin.read(buff);
            bs.write(buff, 0, buff.length);

            return new Object[] { StringUtil.encodeBase64(bs.toByteArray()), Long.valueOf(bs.size()) };
        } catch(Exception e) {
            throw new ConnectorException("", ExceptionUtil.getMessage(e));
        } finally {
            try {
                if(fin != null)
                    fin.close();
                bs.close();
            } catch(Exception e2) {}
        }
    }
    public static String wrapJsonRaw(String rawMessage) throws ConnectorException{
        JsonBuilder message = new JsonBuilder();
        // Produces a JSON object whose only member is raw.
        message.put("/json/raw", rawMessage, JsonFormat.STRING);
        return message.toString();
    }
    /** Gets string value of given item */
    private String getFilterValue(String itemName){
        FilterValue item = insertValues.get(itemName);
        // A missing item reads as "", which buildMimeMessage treats as not given.
        return item != null ? item.getValue() : "";
    }

    public void setQueryText(String query) {
        // Query text such as id=abc adds an id filter and marks the id filter as set; any other
        // text, including empty text, is kept as the page token for buildQueryParams.
        if (StringUtil.startsWith(query,"id=", false)) {
            String[] arr = StringUtil.split(query,"=");
            filters.put(arr[0], new FilterValue(arr[0], arr[1]));
            idFilterSet = true;
        } else {
            this.pageToken = query;
        }
    }

    public boolean isIdFilterSet() { return idFilterSet; }
    public boolean shouldIncludeAttachments() { return includeAttachmentData; }
    public boolean hasNonIdFilters() { return nonIdFilterSet; }
}
