/*
 * Turns source text into a buffer of typed tokens followed by one EOF token. tokenize and
 * tokenizeLines reset the buffer and call scan per line with its line number. scan loops on
 * nextToken, which skips whitespace and chooses a token kind by its first char. The fields source,
 * lineNo, pos, tokenStart and length hold the current line and cursor. nextChar advances pos, and
 * branches un-read one lookahead char with pos--.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.exception.ParseException;

import lombok.SneakyThrows;

public class Tokenizer implements Parser2 {

    private String source;
    private int lineNo;

    /**
     * pos is the cursor and tokenStart the index where the current token began. Each Position
     * records (lineNo, tokenStart, pos) with pos one past the token.
     */
    private short pos, tokenStart, length;

    private TokenStream tokens = new TokenBuffer();

    /**
     * Tried before every built-in rule. The first match in array order wins, so a string listed
     * after its own prefix is never matched.
     */
    private final String[] customTokens;

    public Tokenizer() {
        this.customTokens = new String[0];
    }

    public Tokenizer(String[] customTokens) {
        this.customTokens = customTokens;
    }

    @Override
    public TokenStream tokenize(String prog, int lineNo) throws ParseException {
        // A new buffer per call means later calls leave an already returned stream untouched.
        tokens = new TokenBuffer();
        scan(prog, lineNo);
        tokens.add(Token.EOF);
        return tokens;
    }

    @Override
    public TokenStream tokenizeLines(String[] sources) throws ParseException {
        tokens = new TokenBuffer();
        // Line numbers start at 1, and all lines share one buffer with a single EOF after the
        // last.
        for (int i = 0; i < sources.length; i++) {
            scan(sources[i], i + 1);
        }
        tokens.add(Token.EOF);
        return tokens;
    }

    /**
     * Cursor state is reset for each line, so a token never spans two entries.
     */
    private void scan(String prog, int lineNo) {
        this.source = prog;
        this.lineNo = lineNo;
        this.length = (short) prog.length();
        this.pos = 0;
        this.tokenStart = 0;
        while (this.pos < this.length) {
            Token tok = nextToken();
            // null comes from a whitespace-only tail or a line comment, and nothing is added.
            if (tok != null) {
                tokens.add(tok);
            }
        }
    }

    private Token matchCustomToken() {
        for (String p : customTokens) {
            // pos already sits past the first char, so pos - 1 is tokenStart. For "=>" found at
            // index 4, pos goes from 5 to 6.
            if (source.startsWith(p, pos - 1)) {
                pos += p.length() - 1;
                return new IdentToken(p, new Position(lineNo, tokenStart, pos));
            }

        }
        return null;
    }

    private char nextChar() {
        // Past the end it returns '\n' but still advances pos, so the caller's usual pos-- undoes
        // it the same way as for a real char.
        if (pos >= length) {
            pos++;
            return '\n';
        }
        return source.charAt(pos++);
    }

    private static ParseException unterminatedStringError(char endMark, int lineNo) {
        return new ParseException("expect <" + endMark + "> as end of string literal, lineNo: " + lineNo);
    }

    /**
     * SneakyThrows lets ParseException leave this method undeclared; it reaches callers through
     * tokenize and tokenizeLines.
     */
    @SneakyThrows
    private Token nextToken() {
        for (; pos < length; ++pos) {
            int ch;
            if (!Character.isWhitespace(ch = source.charAt(pos))) {
                break;
            }
        }
        // Only whitespace was left on the line.
        if (pos == length) {
            return null;
        }
        int ch = source.charAt(pos);
        // pos now points one past the first char, which is the state every branch and
        // matchCustomToken expect.
        tokenStart = pos++;

        if (customTokens.length > 0) {
            Token tok = matchCustomToken();
            if (tok != null) return tok;
        }

        if (ch == '/') {
            // A '/' at the end of the line reads '\n' here and is still returned as a symbol.
            char nextCh = nextChar();
            if (nextCh == '/') {
                // line comment: skip the rest of the line
                pos = length;
                return null;
            } else {
                // treat as op
                pos--;
                return new SymbolToken((char) ch, new Position(lineNo, tokenStart, pos));
            }
        } else if (isDigit((char) ch)) {
            long n = 0;
            do {
                // Digits accumulate left to right: for "42", n becomes 4, then 40 + 2.
                n = 10 * n + ch - '0';
                ch = nextChar();
            } while (isDigit((char) ch));
            if (ch != '.') {
                // The lookahead was not '.', so it is un-read and becomes the start of the next
                // token.
                pos--;
                return new IntToken(new LongValue(n), new Position(lineNo, tokenStart, pos));
            }
            // A '.' always makes a double, even with no digits after it: "3." gives 3.0, and
            // "12.5" gives 12.5, parsed from the literal's text.
            while (isDigit((char) (ch = nextChar()))) {
                // The fraction digits are only skipped; the value is parsed from the text below.
            }
            // Un-reads the first non-digit so the substring ends at the last fraction digit.
            pos--;
            double n1 = Double.parseDouble(source.substring(tokenStart, pos));
            return new DoubleToken(new DoubleValue(n1), new Position(lineNo, tokenStart, pos));
        } else if (ch == '"') {
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                ch = nextChar();
                if (ch == '"') {
                    break;
                } else if (ch == '\n') {
                    // '\n' means the line ran out before the closing quote, so a literal can't
                    // continue onto the next line.
                    throw unterminatedStringError('"', lineNo);
                } else if (ch == '\\') {
                    char c;
                    switch (c = nextChar()) {
                        case '\\':
                            sb.append('\\');
                            break;
                        case '"':
                            sb.append('"');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        // A backslash at the end of the line is kept and the read is undone, so
                        // the next read sees '\n' again and throws.
                        case '\n':
                            sb.append('\\');
                            pos--;
                            break;
                        // Unknown escapes keep both chars, so \q stays as a backslash followed by
                        // q.
                        default:
                            sb.append('\\').append(c);
                    }
                } else {
                    sb.append((char) ch);
                }
            }
            return new StringToken(new StringValue(sb.toString()), new Position(lineNo, tokenStart, pos));
        } else if (ch == '\'') {
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                ch = nextChar();
                if (ch == '\'') {
                    break;
                } else if (ch == '\n') {
                    throw unterminatedStringError('\'', lineNo);
                } else if (ch == '\\') {
                    char c;
                    switch (c = nextChar()) {
                        case '\\':
                            sb.append('\\');
                            break;
                        case '\'':
                            sb.append('\'');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case '\n':
                            sb.append('\\');
                            pos--;
                            break;
                        default:
                            sb.append('\\').append(c);
                    }
                } else {
                    sb.append((char) ch);
                }
            }
            return new StringToken(new StringValue(sb.toString()), new Position(lineNo, tokenStart, pos));
        } else if (isLetter((char) ch) || ch == '_' || ch == '$') {
            StringBuilder sb = new StringBuilder();
            sb.append((char) ch);
            while (isLetter((char) (ch = nextChar())) || isDigit((char) ch) || ch == '_') {
                sb.append((char) ch);
            }
            pos--;
            String str = sb.toString();
            // Only true, false and null become literal tokens. Every other word, "function" and
            // "export" included, is an IdentToken.
            switch (str) {
                case "true":
                    return new BoolToken(new BoolValue(true), new Position(lineNo, tokenStart, pos));
                case "false":
                    return new BoolToken(new BoolValue(false), new Position(lineNo, tokenStart, pos));
                case "null":
                    return new NullToken(new Position(lineNo, tokenStart, pos));
            }
            return new IdentToken(str, new Position(lineNo, tokenStart, pos));
        } else if (Symbols.isSymbol((char) ch)) {
            // When the second char matches, the token covers both and pos is already past them.
            // Otherwise pos-- un-reads it and the one-char token below is returned: "<=" versus
            // "<a".
            switch (ch) {
                case '=':
                    if (nextChar() == '=') {
                        return new SymbolToken('=', '=', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
                case '!':
                    if (nextChar() == '=') {
                        return new SymbolToken('!', '=', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
                case '<':
                    if (nextChar() == '=') {
                        return new SymbolToken('<', '=', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
                case '>':
                    if (nextChar() == '=') {
                        return new SymbolToken('>', '=', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
                case '|':
                    if (nextChar() == '|') {
                        return new SymbolToken('|', '|', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
                case '&':
                    if (nextChar() == '&') {
                        return new SymbolToken('&', '&', new Position(lineNo, tokenStart, pos));
                    } else {
                        pos--;
                    }
                    break;
            }
            return new SymbolToken((char) ch, new Position(lineNo, tokenStart, pos));
        }
        // Reached for any char no rule accepts, such as '#' or a non-ASCII letter.
        throw new ParseException("invalid token at line = " + lineNo);
    }

    /**
     * Only ASCII '0'..'9' counts, so other Unicode digits are rejected.
     */
    private static boolean isDigit(char c) {
        return ('0' <= c && c <= '9');
    }

    /**
     * Only ASCII letters count, so other Unicode letters reach the invalid-token error.
     */
    private static boolean isLetter(char c) {
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
    }
}
