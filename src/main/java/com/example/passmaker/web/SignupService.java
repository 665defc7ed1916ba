/*
 * Defines what the signup web server calls: check validates a code alone, and create takes the
 * code again along with the name, password and approval field values. Both report through Result,
 * which pairs a Kind with an optional player message and is built only through its static
 * factories.
 */
package com.example.passmaker.web;

import java.util.Map;

/**
 * The account logic used by the signup web server.
 */
public interface SignupService {

    /** Outcome of a signup operation, with an optional message for the player. */
    final class Result {

        /**
         * One of five outcomes; message is always null for ok() and otherwise is whatever the
         * factory received, possibly null.
         */
        public final Kind kind;
        public final String message;

        private Result(Kind kind, String message) {
            this.kind = kind;
            this.message = message;
        }

        public static Result ok() {
            return new Result(Kind.OK, null);
        }

        public static Result badCode(String message) {
            return new Result(Kind.BAD_CODE, message);
        }

        public static Result rejected(String message) {
            return new Result(Kind.REJECTED, message);
        }

        public static Result error(String message) {
            return new Result(Kind.ERROR, message);
        }

        public static Result pending(String message) {
            return new Result(Kind.PENDING, message);
        }
    }

    enum Kind { OK, BAD_CODE, REJECTED, ERROR, PENDING }

    /** Validates the code. */
    Result check(String code);

    /** Creates the account with the given code, name, password and approval fields. */
    Result create(String code, String name, String password,
            Map<String, String> approvalFields);
}
