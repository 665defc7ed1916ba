/*
 * Turns web sign-up requests into results: checking a sign-up code, then either creating a LogPass
 * account at once or queuing an application for staff to approve or deny later. The public check
 * and create hand their work to the server thread through onMainThread and wait for it, so the
 * stores and LogPass are only touched there. Each decision runs its checks in a fixed order: code,
 * LogPass availability, username format, password rules, then whether the name is taken. A code
 * use is spent only after every check has passed. Approving or denying a queued application
 * removes it from the store, and denying it also returns its code use.
 */
package com.example.passmaker;

import com.example.passmaker.web.ApprovalField;
import com.example.passmaker.web.SignupService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * The sign-up decisions a web visitor gets from {@link #check} / {@link #create},
 * plus the admin-side approve / deny of queued applications.
 */
final class SignupLogic implements SignupService {

  /**
   * Must match the whole username, so "bob_1-x" passes while "bob!", "a b" and the empty string
   * fail; length is checked separately in validateUsername.
   */
  private static final Pattern USERNAME_CHARS = Pattern.compile("[A-Za-z0-9_-]+");

  private final PassMaker plugin;
  private final CodeStore codes;
  private final LogPassBridge logPass;
  private final ApplicationStore applications;

  SignupLogic(PassMaker plugin, CodeStore codes, LogPassBridge logPass, ApplicationStore applications) {
    this.plugin = plugin;
    this.codes = codes;
    this.logPass = logPass;
    this.applications = applications;
  }

  @Override
  public SignupService.Result check(String code) {
    // The caller blocks until the server thread has decided or onMainThread gives up waiting.
    return onMainThread(() -> checkCodeNow(code));
  }

  @Override
  public SignupService.Result create(String code, String username, String password, Map<String, String> fields) {
    return onMainThread(() -> createNow(code, username, password, false, fields));
  }

  /** Runs the decision on the server thread, waiting at most 10 seconds for it. */
  private SignupService.Result onMainThread(Callable<SignupService.Result> task) {
    // Settings are read before the try so the fallback busy message can be built even when
    // scheduling or waiting fails.
    Settings settings = plugin.settings();
    try {
      // Timeout, interruption, a refused schedule or an exception thrown by the task all end in
      // the catch below. A timeout only stops the waiting; by the Future contract the scheduled
      // task is not cancelled by it.
      return Bukkit.getScheduler().callSyncMethod(plugin, task).get(10L, TimeUnit.SECONDS);
    } catch (Exception e) {
      plugin.getLogger().warning("Sign-up request could not be processed: " + e);
      return SignupService.Result.error(settings.message("server-busy",
          "The server is busy - try again in a moment."));
    }
  }

  SignupService.Result checkCodeNow(String code) {
    Settings settings = plugin.settings();
    // With approvalNoCode set, the code is never looked up, so any text, even empty, passes this
    // step.
    if (!settings.approvalNoCode && codes.find(code, settings.codesCaseSensitive) == null) {
      return SignupService.Result.badCode(settings.message("invalid-code", "That code isn't valid."));
    }
    // The code is checked before availability, so a wrong code always comes back as BAD_CODE,
    // which the web side counts against the caller.
    if (!logPass.available()) {
      return SignupService.Result.error(settings.message("create-failed",
          "Something went wrong creating the account. Please tell an admin."));
    }
    return SignupService.Result.ok();
  }

  /**
   * Runs the same first two checks as checkCodeNow, then checks the username's format and whether
   * it is free. A name counts as taken if it is a LogPass account or a pending application.
   */
  SignupService.Result checkUsernameNow(String code, String username) {
    Settings settings = plugin.settings();
    if (!settings.approvalNoCode && codes.find(code, settings.codesCaseSensitive) == null) {
      return SignupService.Result.badCode(settings.message("invalid-code", "That code isn't valid."));
    }
    if (!logPass.available()) {
      return SignupService.Result.error(settings.message("create-failed",
          "Something went wrong creating the account. Please tell an admin."));
    }
    SignupService.Result invalid = validateUsername(settings, username);
    if (invalid != null) return invalid;
    if (!logPass.accountExists(username) && !applications.exists(username)) {
      return SignupService.Result.ok();
    }
    return SignupService.Result.rejected(settings.message("username-taken", "That username is already taken."));
  }

  SignupService.Result createNow(String codeText, String username, String password, boolean fromCloud,
      Map<String, String> fields) {
    Settings settings = plugin.settings();
    // After this check, code is null only when approvalNoCode is set.
    CodeStore.Code code = settings.approvalNoCode ? null : codes.find(codeText, settings.codesCaseSensitive);
    if (code == null && !settings.approvalNoCode) {
      return SignupService.Result.badCode(settings.message("invalid-code", "That code isn't valid."));
    }
    if (!logPass.available()) {
      return SignupService.Result.error(settings.message("create-failed",
          "Something went wrong creating the account. Please tell an admin."));
    }
    SignupService.Result invalid = validateUsername(settings, username);
    if (invalid != null) return invalid;

    // The stricter of the two minimums wins: with passwordMin 6 and a LogPass minimum of 8,
    // minPassword is 8 and a 7-character password is rejected.
    int minPassword = Math.max(settings.passwordMin, logPass.logPassMinPassword());
    if (password == null || password.length() < minPassword) {
      return SignupService.Result.rejected(settings.message("password-too-short",
          "Password must be at least {min} characters.", minPassword, 0));
    }
    if (password.length() > settings.passwordMax) {
      return SignupService.Result.rejected(settings.message("password-too-long",
          "Password can be at most {max} characters.", 0, settings.passwordMax));
    }
    // isSpaceChar also catches Unicode spaces that isWhitespace misses, such as the no-break space
    // U+00A0.
    for (int i = 0; i < password.length(); i++) {
      char c = password.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c) || Character.isSpaceChar(c)) {
        return SignupService.Result.rejected(settings.message("invalid-password",
            "Passwords can't contain spaces or control characters."));
      }
    }
    // Checking pending applications as well keeps two applicants from queuing the same name.
    if (logPass.accountExists(username) || applications.exists(username)) {
      return SignupService.Result.rejected(settings.message("username-taken", "That username is already taken."));
    }

    // Fields are cleaned before the code is consumed, so a rejected field does not spend a code
    // use.
    if (settings.approvalEnabled) {
      // Queue the application for staff instead of creating the account now.
      Map<String, String> cleaned = new LinkedHashMap<>();
      SignupService.Result fieldError = cleanFields(settings, fields, cleaned);
      if (fieldError != null) return fieldError;
      // When there is no code, the application stores an empty string as its code. It is stored
      // before the code is consumed, so an application that can't be saved spends no code use.
      applications.add(username, code == null ? "" : code.name, password, cleaned);
      if (code != null) {
        int remaining = codes.consume(code.name);
        // Only web-origin requests report local use to the plugin; cloud requests skip that call.
        if (!fromCloud) plugin.codeUsedLocally(code.name, remaining);
      }
      plugin.getLogger().info((fromCloud ? "Cloud" : "Web") + " application received from \"" + username + "\""
          + (code == null ? "." : " (code \"" + code.name + "\")."));
      plugin.notifyNewApplication(username, cleaned);
      return SignupService.Result.pending(settings.message("application-pending",
          "Thanks! Your application was sent to the staff. You can log in once it is approved."));
    }

    // The account is created before the code is consumed, so a failed creation leaves the code's
    // uses untouched.
    if (!logPass.createAccount(username, password)) {
      plugin.getLogger().warning("LogPass did not create account \"" + username + "\" - is its /pass command working?");
      return SignupService.Result.error(settings.message("create-failed",
          "Something went wrong creating the account. Please tell an admin."));
    }
    int remaining = codes.consume(code.name);
    if (!fromCloud) plugin.codeUsedLocally(code.name, remaining);
    // In the log, remaining -1 reads "used up and removed", 3 reads "(3 uses left)", and 0 adds
    // nothing.
    plugin.getLogger().info((fromCloud ? "Cloud" : "Web") + " sign-up: created LogPass account \"" + username
        + "\" using code \"" + code.name + "\""
        + (remaining == -1 ? " (code used up and removed)" : remaining > 0 ? " (" + remaining + " uses left)" : ""));
    return SignupService.Result.ok();
  }

  /** Trims and checks the configured approval fields, copying accepted values into {@code cleaned}. */
  private SignupService.Result cleanFields(Settings settings, Map<String, String> fields, Map<String, String> cleaned) {
    // Fields are visited in configured order, and submitted keys that match no configured field
    // are ignored. The first bad field ends the loop with its rejection.
    for (ApprovalField field : settings.approvalFields) {
      // A null map, a missing key and a null value all become "", which counts as empty.
      String raw = fields == null ? "" : fields.getOrDefault(field.id, "");
      String value = raw == null ? "" : raw.trim();
      if (value.isEmpty()) {
        if (field.required) {
          return SignupService.Result.rejected(settings.message("field-required", "{field} is required.")
              .replace("{field}", field.label));
        }
        continue;
      }
      if (value.length() > field.maxLength || containsControl(value)
          || (field.type.equals("email") && !value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) {
        return SignupService.Result.rejected(settings.message("field-invalid", "{field} isn't valid.")
            .replace("{field}", field.label));
      }
      cleaned.put(field.id, value);
    }
    return null;
  }

  /**
   * True if any character is an ISO control character (U+0000–U+001F or U+007F–U+009F).
   */
  private static boolean containsControl(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (Character.isISOControl(s.charAt(i))) return true;
    }
    return false;
  }

  SignupService.Result approveNow(String username) {
    // Applications are looked up by the given name, but later calls use application.username as
    // stored.
    ApplicationStore.Application application = applications.get(username);
    if (application == null) {
      return SignupService.Result.error("No pending application from \"" + username + "\".");
    }
    // The name was taken after the application was queued, so the application is dropped and its
    // code use handed back.
    if (logPass.accountExists(application.username)) {
      applications.remove(application.username);
      plugin.restoreCodeUse(application.code);
      return SignupService.Result.error("\"" + application.username
          + "\" already exists as a LogPass account - application removed and its code use returned.");
    }
    String password;
    try {
      // If decryption throws, its message is returned and the application stays queued.
      password = applications.decryptPassword(application);
    } catch (IllegalStateException e) {
      return SignupService.Result.error(e.getMessage());
    }
    if (!logPass.createAccount(application.username, password)) {
      return SignupService.Result.error("LogPass did not create \"" + application.username
          + "\" - the application was kept.");
    }
    // The application is removed only after LogPass has created the account, so a failed creation
    // can be retried.
    applications.remove(application.username);
    plugin.getLogger().info("Application from \"" + application.username + "\" approved - account created.");
    return SignupService.Result.ok();
  }

  SignupService.Result denyNow(String username) {
    // Denying needs no settings and no LogPass check; it only removes the application and returns
    // its code use.
    ApplicationStore.Application application = applications.get(username);
    if (application == null) {
      return SignupService.Result.error("No pending application from \"" + username + "\".");
    }
    applications.remove(application.username);
    plugin.restoreCodeUse(application.code);
    plugin.getLogger().info("Application from \"" + application.username + "\" denied.");
    return SignupService.Result.ok();
  }

  /** Null when the username is acceptable, otherwise the rejection to send. */
  private SignupService.Result validateUsername(Settings settings, String username) {
    // With usernameMin 3 and usernameMax 16, "ab" and a 17-character name fail, while "Steve_99"
    // passes; null is always rejected.
    if (username != null && username.length() >= settings.usernameMin && username.length() <= settings.usernameMax
        && USERNAME_CHARS.matcher(username).matches()) {
      return null;
    }
    return SignupService.Result.rejected(settings.message("invalid-username",
        "Usernames must be {min}-{max} characters: letters, numbers, _ or -.", settings.usernameMin,
        settings.usernameMax));
  }
}
