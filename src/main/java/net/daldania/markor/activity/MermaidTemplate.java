/*
 * Holds a fixed, ordered catalog of starter Mermaid sources, one per diagram Kind, built once when
 * the class loads. Instances come only from the private template factory, so callers can read a
 * template's kind and source but cannot create or add entries. all() hands out the shared list in
 * declaration order: flowchart, sequence, class, state, ER, then gantt.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.Arrays;
import java.util.List;

/**
 * A Mermaid diagram starting point.
 */
final class MermaidTemplate {
    /**
     * The list is a raw type, so callers must cast elements to MermaidTemplate. The unmodifiable
     * wrapper makes add, remove or set throw UnsupportedOperationException. Each source starts
     * with the Mermaid diagram keyword on its first line, follows it with four-space-indented
     * lines joined by \n, and has no trailing newline.
     */
    private static final List TEMPLATES = Collections.unmodifiableList(Arrays.asList(
            template(Kind.FLOWCHART,
                    "flowchart TD\n"
                            + "    A[开始] --> B[接收请求]\n"
                            + "    B --> C{参数有效?}\n"
                            + "    C -- 否 --> D[返回错误信息]\n"
                            + "    C -- 是 --> E[执行业务逻辑]\n"
                            + "    E --> F[保存结果]\n"
                            + "    D --> G[返回响应]\n"
                            + "    F --> G\n"
                            + "    G --> H[结束]"),
            template(Kind.SEQUENCE,
                    "sequenceDiagram\n"
                            + "    participant 用户\n"
                            + "    participant 应用\n"
                            + "    用户->>应用: 发起请求\n"
                            + "    应用-->>用户: 返回结果"),
            template(Kind.CLASS,
                    "classDiagram\n"
                            + "    class Document {\n"
                            + "        +String title\n"
                            + "        +open()\n"
                            + "    }\n"
                            + "    class Reader {\n"
                            + "        +render(Document document)\n"
                            + "    }\n"
                            + "    Reader --> Document"),
            template(Kind.STATE,
                    "stateDiagram-v2\n"
                            + "    [*] --> 编辑中\n"
                            + "    编辑中 --> 预览中: 预览\n"
                            + "    预览中 --> 编辑中: 返回修改\n"
                            + "    预览中 --> [*]: 导出"),
            template(Kind.ER,
                    "erDiagram\n"
                            + "    USER ||--o{ DOCUMENT : 创建\n"
                            + "    USER {\n"
                            + "        string id\n"
                            + "        string name\n"
                            + "    }\n"
                            + "    DOCUMENT {\n"
                            + "        string id\n"
                            + "        string title\n"
                            + "    }"),
            template(Kind.GANTT,
                    "gantt\n"
                            + "    title 项目计划\n"
                            + "    dateFormat YYYY-MM-DD\n"
                            + "    axisFormat %m-%d\n"
                            + "    section 设计\n"
                            + "    需求确认 :done, a1, 2026-09-01, 2d\n"
                            + "    页面设计 :active, a2, after a1, 3d\n"
                            + "    section 开发\n"
                            + "    功能实现 :a3, after a2, 5d")));

    private final Kind _kind;
    private final String _source;

    private MermaidTemplate(Kind kind, String source) {
        _kind = kind;
        _source = source;
    }

    Kind getKind() {
        return _kind;
    }

    String getSource() {
        return _source;
    }

    /**
     * Returns the same shared instance on every call, so there is no need to copy it for reading.
     */
    static List all() {
        return TEMPLATES;
    }

    /**
     * Private factory used only inside the TEMPLATES initializer.
     */
    private static MermaidTemplate template(Kind kind, String source) {
        return new MermaidTemplate(kind, source);
    }

    /**
     * Each constant has exactly one entry in TEMPLATES; a new constant without a matching entry
     * would not appear in all().
     */
    enum Kind {
        FLOWCHART,
        SEQUENCE,
        CLASS,
        STATE,
        ER,
        GANTT
    }
}
