// Stand-in for the Kingdee Cosmic platform: the command-line host. It reads typed commands from a
// file (first argument) or standard input, one a line, raises the platform's events on the
// product's plug-ins and prints what the pages show. Commands:
//   load <file.json>                 rows to store: {"<entity>": [{"<field>": value, "<entry>": [..]}]};
//                                    a value "today", "today-35" is that day (00:00)
//   reset                            empty the store
//   open <formId> [json]             open a form; json: custom params, "pkId" opens a bill
//   view <formId>                    make the newest open page of that form the current one
//   set <field> <value> [row]        set a field of the current page (raises propertyChanged)
//   click <key> | item <toolbar> <item> | tree <tree> <nodeId> | custom <key> <event> [args]
//   select <entry> <row...>          select rows of an entry grid; on a list page: select <pk...>
//   link <grid> <field> <row>        click a hyperlink cell of a grid; on a list page: link <list> <field> <pk>
//   op <operationKey>                run an operation of the current page
//   answer <callbackId> <Yes|No|OK|Cancel> [value]   answer a confirmation
//   close [json]                     close the current page (its parent hears closedCallBack),
//                                    returning that data as the page's own plug-in would
//   operate <entity> <opKey> <pk...> run an entity's operation on stored bills
//   task <class> [json]              run a scheduled task: execute(context, params)
//   api <class> [json]               call a web API plug-in: doCustomService(params)
//   service <app> <service> <method> [json array of args]   call a micro-service
//   action <class> <method> [guest] [name=value ...]        call a servlet action
//   call <class> <method> [json array]   call a product method whose caller is not in the build (static, or
//                                    on a new instance built from the leading args); "$" is the last result
//   query <entity> <fields> [<field> <op> <value>]           print stored rows
//   print                            print the current page: its data and control states
//   outside <file.json>              load the register of the invoice cloud / tax bureau stand-in
//   file <local file> <path>         put a local file into the file service at that path
//   row <entry> <row> [field]        click a row (a cell) of a card entry
//   pull <entry>                     pull a card entry down to refresh it
//   upload <key> <path...>           upload files (file-service paths) into an image list; unupload removes;
//                                    upload <toolbar> <item> <path...> uploads through a toolbar item (afterUpload)
//   cache <key> <value>              puts a value into the current page's cache (what the calling page would have put)
//   tick <progressbar> | countdown <key> | carousel <key> <row> <field>   a progress tick, a count-down's end, a carousel item click
//   socket <id> <message>            push a message to a websocket id
package kd.bos.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.action.AllowGuest;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public class Host {

    private final PrintStream out;
    private final List<FormView> pages = new ArrayList<>();
    private FormView current;
    private Object lastResult;

    public Host(PrintStream out) {
        this.out = out;
        Store.get();
        OutsideServers.publish();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Host host = new Host(out);
        BufferedReader reader = args.length > 0
                ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        int failures = 0;
        while ((line = reader.readLine()) != null) {
            if (!host.run(line)) {
                failures++;
            }
        }
        OutsideServers.stop();
        System.exit(failures == 0 ? 0 : 1);
    }

    /** Runs one command line and prints what it shows; false when the command failed. */
    public boolean run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        out.println("> " + text);
        RequestContext.get().setTraceId(java.util.UUID.randomUUID().toString());
        try {
            exec(text);
            ThreadPools.awaitIdle(60000);
            while (current != null && current.isClosed()) {
                current = (FormView) current.getParentView();
            }
            if (current != null) {
                current.bindCardEntries();
            }
            flush();
            return true;
        } catch (RuntimeException e) {
            ThreadPools.awaitIdle(60000);
            flush();
            Throwable t = e;
            while (t.getCause() != null && t.getCause() != t && (t instanceof IllegalStateException || t.getClass() == RuntimeException.class)) {
                t = t.getCause();
            }
            out.println("  ! " + t);
            return false;
        }
    }

    private void flush() {
        for (String shown : Display.drain()) {
            out.println("  " + shown);
        }
    }

    public FormView current() {
        return current;
    }

    public Object lastResult() {
        return lastResult;
    }

    private static String[] words(String text, int n) {
        String[] w = text.split("\\s+", n);
        String[] all = new String[n];
        System.arraycopy(w, 0, all, 0, w.length);
        return all;
    }

    public void exec(String text) {
        String cmd = text.split("\\s+", 2)[0];
        switch (cmd) {
            case "load": load(words(text, 2)[1]); break;
            case "reset": Store.get().reset(); OutsideServers.publish(); break;
            case "open": open(words(text, 3)); break;
            case "view": view(words(text, 2)[1]); break;
            case "set": set(words(text, 4)); break;
            case "click": page().click(words(text, 2)[1]); break;
            case "item": { String[] w = words(text, 3); page().itemClick(w[1], w[2]); break; }
            case "tree": { String[] w = words(text, 3); ((TreeView) control(w[1])).treeNodeClick(null, w[2]); break; }
            case "link": link(words(text, 4)); break;
            case "custom": { String[] w = words(text, 4); page().customEvent(w[1], w[2], w[3]); break; }
            case "select": select(text.split("\\s+")); break;
            case "op": page().invokeOperation(words(text, 2)[1]); break;
            case "answer": { String[] w = words(text, 4); page().answer(w[1], MessageBoxResult.valueOf(w[2]), w[3]); break; }
            case "close": close(words(text, 2)[1]); break;
            case "operate": operate(text.split("\\s+")); break;
            case "task": task(words(text, 3)); break;
            case "api": api(words(text, 3)); break;
            case "service": service(words(text, 5)); break;
            case "call": call(words(text, 4)); break;
            case "action": action(text.split("\\s+")); break;
            case "query": query(words(text, 6)); break;
            case "print": print(); break;
            case "outside": out.println("  register: " + OutsideServers.load(words(text, 2)[1])); break;
            case "file": file(words(text, 3)); break;
            case "cache": { String[] w = words(text, 3); page().getPageCache().put(w[1], w[2]); break; }
            case "row": { String[] w = words(text, 4); ((kd.bos.form.cardentry.CardEntry) control(w[1])).rowClick(Integer.parseInt(w[2]), w[3]); break; }
            case "tab": { String[] w = words(text, 3); ((kd.bos.form.container.Tab) control(w[1])).select(w[2]); break; }
            case "pull": ((kd.bos.form.cardentry.CardEntry) control(words(text, 2)[1])).pullRefresh(); break;
            case "upload": case "unupload": { String[] w = text.split("\\s+"); if (control(w[1]) instanceof kd.bos.form.control.Image) { ((kd.bos.form.control.Image) control(w[1])).upload(java.util.Arrays.copyOfRange(w, 2, w.length)); break; } if (control(w[1]) instanceof kd.bos.form.control.Toolbar) { ((kd.bos.form.control.Toolbar) control(w[1])).upload(w[2], java.util.Arrays.copyOfRange(w, 3, w.length)); break; } ((kd.bos.form.control.ImageList) control(w[1])).upload(java.util.Arrays.copyOfRange(w, 2, w.length), "unupload".equals(cmd)); break; }
            case "tick": ((kd.bos.form.control.ProgressBar) control(words(text, 2)[1])).tick(); break;
            case "countdown": ((kd.bos.ext.form.control.CountDown) control(words(text, 2)[1])).end(); break;
            case "carousel": { String[] w = words(text, 4); ((kd.bos.ext.form.container.MessageCarouselContainer) control(w[1])).itemClick(Integer.parseInt(w[2]), w[3]); break; }
            case "callback": { String[] w = words(text, 3); for (kd.bos.form.plugin.IFormPlugin p : page().getPlugins()) { p.closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(page(), w[1], w[2] == null ? null : com.alibaba.fastjson.JSON.parse(w[2]))); } break; }
            case "socket": { String[] w = words(text, 3); kd.bos.msgjet.MsgSendFactory.getSender().send(w[1], w[2]); break; }
            default: throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private FormView page() {
        if (current == null) {
            throw new IllegalStateException("no page is open");
        }
        return current;
    }

    private Control control(String key) {
        Control c = page().getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + current.getFormId());
        }
        return c;
    }

    // ---------------------------------------------------------------- data

    /** Loads rows from a JSON file (or inline JSON) into the store. */
    public void load(String fileOrJson) {
        String json;
        try {
            json = fileOrJson.trim().startsWith("{") ? fileOrJson : new String(Files.readAllBytes(Paths.get(fileOrJson)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + fileOrJson + ": " + e.getMessage());
        }
        JSONObject data = JSON.parseObject(json);
        int count = 0;
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, (JSONObject) row);
                objs.add(obj);
            }
            Store.get().save(objs.toArray(new DynamicObject[0]));
            count += objs.size();
        }
        out.println("  loaded " + count + " rows");
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            if (p == null && e.getKey().endsWith("_id")) {
                // "<basedata>_id" is the id of that basedata field
                p = obj.getDynamicObjectType().getProperty(e.getKey().substring(0, e.getKey().length() - 3));
            }
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object sub : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) sub);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (JSONArray) e.getValue()) {
                    rows.addNew().set("fbasedataid", reference(((MulBasedataProp) p).getBaseEntityId(), id));
                }
            } else if (p instanceof BasedataProp) {
                obj.set(p.getName(), e.getValue() == null ? null : reference(((BasedataProp) p).getBaseEntityId(), e.getValue()));
            } else if (e.getValue() instanceof String && ((String) e.getValue()).matches("today([+-]\\d+)?")) {
                String v = (String) e.getValue();
                LocalDate day = LocalDate.now().plusDays(v.length() > 5 ? Integer.parseInt(v.substring(5)) : 0);
                obj.set(e.getKey(), Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /** A reference by id only: rows may come before the rows they refer to. */
    private static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    private void query(String[] w) {
        QFilter[] filters = w[3] == null ? null : new QFilter(w[3], w[4], w[5]).toArray();
        if (w[2] == null) {
            // no field list: the entity's own fields, entries left out
            w[2] = kd.bos.entity.EntityMetadataCache.getDataEntityType(w[1]).getProperties().stream()
                    .filter(p -> !(p instanceof kd.bos.entity.property.EntryProp)).map(p -> p.getName()).collect(java.util.stream.Collectors.joining(","));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(w[1], w[2], filters, "id".equals(w[2].split(",")[0]) ? "id" : null);
        for (DynamicObject row : rows) {
            out.println("  " + JSON.toJSONString(row.getValues(), SerializerFeature.WriteDateUseDateFormat));
        }
        out.println("  (" + rows.size() + " rows)");
        lastResult = rows;
    }

    // ---------------------------------------------------------------- pages

    private void open(String[] w) {
        JSONObject params = w[2] == null ? new JSONObject() : JSON.parseObject(w[2]);
        FormShowParameter p;
        if (params.containsKey("pkId")) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(params.remove("pkId"));
            p = bill;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(w[1]);
        p.setCustomParams(new LinkedHashMap<>(params));
        FormView view = FormView.open(p, null);
        if (view != null) {
            Display.add("[" + w[1] + "] opened");
            current = view;
            pages.add(view);
        }
    }

    private void view(String formId) {
        FormView found = null;
        for (FormView v : all()) {
            if (v.getFormId().equals(formId) && !v.isClosed()) {
                found = v;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open page of " + formId);
        }
        current = found;
    }

    private List<FormView> all() {
        List<FormView> list = new ArrayList<>();
        for (FormView v : pages) {
            collect(v, list);
        }
        return list;
    }

    private static void collect(FormView v, List<FormView> list) {
        list.add(v);
        for (FormView c : v.getChildren()) {
            collect(c, list);
        }
    }

    private void set(String[] w) {
        Object value = w[2] == null || "null".equals(w[2]) ? null : w[2];
        if (w[3] != null) {
            // a set on the row just after the last adds that entry row, as a user does in the platform's grid
            kd.bos.dataentity.metadata.IDataEntityType entry = page().getModel().getProperty(w[1]).getParent();
            if (entry instanceof kd.bos.entity.EntryType && Integer.parseInt(w[3]) == page().getModel().getEntryRowCount(entry.getName())) {
                page().getModel().createNewEntryRow(entry.getName());
            }
            page().getModel().setValue(w[1], value, Integer.parseInt(w[3]));
        } else {
            page().getModel().setValue(w[1], value);
        }
    }

    private void select(String[] w) {
        if (page() instanceof ListView && !(page().getControl(w[1]) instanceof AbstractGrid)) {
            Object[] pks = new Object[w.length - 1];
            for (int i = 1; i < w.length; i++) {
                pks[i - 1] = Long.parseLong(w[i]);
            }
            ((ListView) page()).select(pks);
            return;
        }
        int[] rows = new int[w.length - 2];
        for (int i = 2; i < w.length; i++) {
            rows[i - 2] = Integer.parseInt(w[i]);
        }
        ((AbstractGrid) control(w[1])).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            page().getModel().setEntryCurrentRowIndex(w[1], rows[0]);
        }
    }

    /** A click on a hyperlink cell: of a grid's row, or of a list's row by pk. */
    private void link(String[] w) {
        if (page() instanceof ListView && !(page().getControl(w[1]) instanceof AbstractGrid)) {
            ((ListView) page()).hyperLinkClick(w[2], Long.parseLong(w[3]));
        } else {
            ((AbstractGrid) control(w[1])).hyperLinkClick(w[2], Integer.parseInt(w[3]));
        }
    }

    private void close(String returnData) {
        FormView v = page();
        if (returnData != null && returnData.matches("\"\\d{4}-\\d{2}-\\d{2}\"")) {
            // a page that returns a date (e.g. a chosen tax period)
            try {
                v.returnDataToParent(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(returnData.replace("\"", "")));
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (returnData != null) {
            v.returnDataToParent(JSON.parse(returnData));
        } else if (v instanceof ListView && v.getParentView() != null && !((ListView) v).getSelectedRows().isEmpty()) {
            // a list opened to choose rows (an F7) closed with rows chosen returns them
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            rows.addAll(((ListView) v).getSelectedRows());
            v.returnDataToParent(rows);
        }
        v.close();
        current = (FormView) v.getParentView();
        pages.remove(v);
    }

    private void print() {
        FormView v = page();
        out.println("  page " + v.getFormId() + (v.getModel().getDataEntityType().isStored() ? " (" + v.getModel().getDataEntityType().getName() + ")" : ""));
        for (Map.Entry<String, Object> e : v.getModel().getDataEntity().getValues().entrySet()) {
            out.println("    " + e.getKey() + " = " + show(e.getValue()));
        }
        for (Map.Entry<String, Map<String, Object>> e : v.getStates().entrySet()) {
            out.println("    [" + e.getKey() + "] " + e.getValue());
        }
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Object name = o.containsProperty("name") ? o.get("name") : o.containsProperty("number") ? o.get("number") : null;
            return o.getDataEntityType().getName() + "#" + o.getPkValue() + (name == null ? "" : " " + name);
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(String.valueOf(row.getValues()));
            }
            return rows.toString();
        }
        return String.valueOf(value);
    }

    // ---------------------------------------------------------------- services

    private void operate(String[] w) {
        Object[] pks = new Object[w.length - 3];
        for (int i = 3; i < w.length; i++) {
            pks[i - 3] = Long.parseLong(w[i]);
        }
        lastResult = OperationServiceHelper.executeOperate(w[2], w[1], pks, OperateOption.create());
        out.println("  " + lastResult);
    }

    private void task(String[] w) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(w[1]).newInstance();
            Map<String, Object> params = w[2] == null ? new LinkedHashMap<>() : JSON.parseObject(w[2]);
            task.execute(RequestContext.get(), params);
            out.println("  task done");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    private void api(String[] w) {
        try {
            IBillWebApiPlugin api = (IBillWebApiPlugin) Class.forName(w[1]).newInstance();
            Map<String, Object> params = w[2] == null ? new LinkedHashMap<>() : JSON.parseObject(w[2]);
            lastResult = api.doCustomService(params);
            out.println("  " + JSON.toJSONString(lastResult, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    private void file(String[] w) {
        try (InputStream in = Files.newInputStream(Paths.get(w[1]))) {
            out.println("  file: " + FileServiceFactory.getAttachmentFileService().upload(new FileItem(Paths.get(w[1]).getFileName().toString(), w[2], in)));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + w[1] + ": " + e.getMessage());
        }
    }

    private void service(String[] w) {
        String[] app = w[1].split("\\.");
        Object[] args = w[4] == null ? new Object[0] : JSON.parseArray(w[4]).toArray();
        lastResult = DispatchServiceHelper.invokeBizService(app[0], app[1], w[2], w[3], args);
        out.println("  " + JSON.toJSONString(lastResult, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
    }

    /**
     * Calls a public method of the product whose caller is not in the build: a static one, or one of a new
     * instance whose constructor takes the leading arguments. The arguments are a JSON array cast to the
     * parameter types; "$" stands for the last command's result, a RequestContext for the current one, a
     * DynamicObject is given as {"<entity>": pk}.
     */
    private void call(String[] w) {
        JSONArray args = w[3] == null ? new JSONArray() : JSON.parseArray(w[3]);
        try {
            Class<?> c = Class.forName(w[1]);
            for (Method m : c.getMethods()) {
                boolean isStatic = java.lang.reflect.Modifier.isStatic(m.getModifiers());
                java.lang.reflect.Constructor<?> ctor = null;
                for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
                    ctor = !isStatic && k.getParameterCount() + m.getParameterCount() == args.size() ? k : ctor;
                }
                if (m.getName().equals(w[2]) && (isStatic ? m.getParameterCount() == args.size() : ctor != null)) {
                    int n = isStatic ? 0 : ctor.getParameterCount();
                    Object target = isStatic ? null : ctor.newInstance(values(args.subList(0, n), ctor.getGenericParameterTypes()));
                    lastResult = m.invoke(target, values(args.subList(n, args.size()), m.getGenericParameterTypes()));
                    out.println("  " + (lastResult instanceof byte[] ? ((byte[]) lastResult).length + " bytes"
                            : JSON.toJSONString(lastResult, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat)));
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + w[2] + " with " + args.size() + " arguments in " + w[1]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    private Object[] values(List<Object> args, java.lang.reflect.Type[] types) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object a = args.get(i);
            if (types[i] == RequestContext.class) {
                values[i] = RequestContext.get();
            } else if (types[i] == DynamicObject.class && a instanceof JSONObject) {
                String entity = ((JSONObject) a).keySet().iterator().next();
                values[i] = BusinessDataServiceHelper.loadSingle(((JSONObject) a).get(entity), entity);
            } else {
                values[i] = "$".equals(a) ? lastResult : TypeUtils.cast(a, types[i], ParserConfig.getGlobalInstance());
            }
        }
        return values;
    }

    /** Calls a servlet action with request parameters; a guest may call only @AllowGuest actions. */
    private void action(String[] w) {
        boolean guest = w.length > 3 && "guest".equals(w[3]);
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = guest ? 4 : 3; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            Object action = Class.forName(w[1]).newInstance();
            Method m = action.getClass().getMethod(w[2], HttpServletRequest.class, HttpServletResponse.class);
            if (guest && m.getAnnotation(AllowGuest.class) == null) {
                lastResult = "{\"errcode\":\"401\",\"description\":\"login required\"}";
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                m.invoke(action, request(params), response(body));
                lastResult = new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
            out.println("  " + lastResult);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    private static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter": return params.get((String) a[0]);
                case "getParameterNames": return Collections.enumeration(params.keySet());
                case "getMethod": return "POST";
                case "getCharacterEncoding": return "UTF-8";
                default: return defaultValue(m.getReturnType());
            }
        });
    }

    private static HttpServletResponse response(ByteArrayOutputStream body) {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8), true);
        return (HttpServletResponse) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getOutputStream": return stream;
                case "getWriter": return writer;
                default: return defaultValue(m.getReturnType());
            }
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class) {
            return type == int.class ? (Object) 0 : (Object) 0L;
        }
        return null;
    }
}
