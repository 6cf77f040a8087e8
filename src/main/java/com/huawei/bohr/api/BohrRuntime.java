/*
 * Holds the tokenizer, parser, evaluator and root environment that turn source text into program
 * trees and evaluate them. The builder fills any component left unset with a default and
 * initializes the evaluator on the environment before construction. The compile methods only
 * parse, while the package-private evaluate methods evaluate against a caller-supplied environment
 * and rethrow any failure unchecked.
 */
package com.huawei.bohr.api;

import com.huawei.bohr.api.env.Env;
import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.Node2;
import com.huawei.bohr.DefaultEvaluator;
import com.huawei.bohr.Evaluator;
import com.huawei.bohr.Parser2;
import com.huawei.bohr.Tokenizer;
import com.huawei.bohr.NodeParser;
import com.huawei.bohr.TokenStream;
import com.huawei.bohr.ModuleParser;

public class BohrRuntime {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Parser2 lexer;

        private NodeParser parser;

        private Evaluator evaluator;

        private Env env;

        public BohrRuntime build() {
            if (lexer == null) {
                lexer = new Tokenizer();
            }
            if (parser == null) {
                parser = new ModuleParser();
            }
            if (evaluator == null) {
                evaluator = new DefaultEvaluator();
            }
            if (env == null) {
                env = Env.create("runtime");
            }

            // Runs once per build, on the same environment the runtime keeps, before any compile
            // or evaluation can use it.
            evaluator.initialize(env);
            return new BohrRuntime(lexer, parser, evaluator, env);
        }

        /**
         * Only the tokenizer can be chosen here; the builder has no setters for parser, evaluator
         * or environment, so build always fills those with defaults.
         */
        public Builder lexer(String[] code) {
            this.lexer = new Tokenizer(code);
            return this;
        }

        private Builder() {
        }
    }

    private final Parser2 lexer;

    private final NodeParser parser;

    private final Evaluator evaluator;

    private final Env env;

    /**
     * Any throwable from the evaluator, checked or not, escapes unwrapped through sneakyThrow, so
     * callers see the original exception type.
     */
    Object evaluateNode(Env env, Node2 node) {
        try {
            return evaluator.evaluate(env, node);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Bhc compile(String[] code) throws ParseException {
        TokenStream tokenStream = lexer.tokenizeLines(code);
        Node2 program = parser.parse(tokenStream);
        return new Bhc(program);
    }

    public BohrContext createContext() {
        return new BohrContext("context", this);
    }

    private BohrRuntime(Parser2 lexer, NodeParser parser, Evaluator evaluator, Env env) {
        this.lexer = lexer;
        this.parser = parser;
        this.evaluator = evaluator;
        this.env = env;
    }

    Object evaluateStatements(Env env, String[] statements) {
        try {
            TokenStream statementsTokens = this.lexer.tokenizeLines(statements);
            Node2 statementsNode = parser.parse(statementsTokens);
            return evaluator.evaluate(env, statementsNode);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Bhc compile(String code) throws ParseException {
        // Tokenizes one string starting at offset 0, while the array overload above tokenizes line
        // by line; neither one evaluates.
        TokenStream tokens = this.lexer.tokenize(code, 0);
        Node2 node = this.parser.parse(tokens);
        return new Bhc(node);
    }

    Object evaluateSource(Env env, String callSource, int offset) {
        try {
            TokenStream tokens = this.lexer.tokenize(callSource, offset);
            Node2 node = this.parser.parse(tokens);
            return evaluator.evaluate(env, node);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    Env getEnv() {
        return this.env;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
