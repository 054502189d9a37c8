/*
 * Keeps analytics event names, attribute keys and attribute values as string constants grouped by
 * event, with no methods or logic. Each nested event class holds a NAME, and most also hold an
 * Attribute class of keys and a Value class of values. Nothing in the code links a given value to
 * a given key, so the caller chooses each pairing. Every event NAME has the same shape: an SDK
 * prefix, then a screen and an action separated by a dash. All fields are public static and not
 * final, so an assignment anywhere changes the string that every later reader sees.
 */
package com.drabeza.playkids.account.data.model;

/**
 * Acts only as a namespace: every member is a static nested class, so nothing here needs an
 * instance of the outer class.
 */
public class AnalyticsEvents {

    /**
     * Open event for the children profiles list; its Attribute group carries only the two device
     * keys that most events here repeat.
     */
    public static class ChildrenProfilesOpen {

        /**
         * Differs from the ChildrenProfilesDismiss NAME only in the action after the dash, so the
         * two stay distinct event names.
         */
        public static String NAME = "SDK CHILDREN PROFILES - OPEN";


        /**
         * Strings compare by content with equals, so these match the same-named constants in every
         * other Value group even though each class declares its own field.
         */
        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        /**
         * DEVICE_ORIENTATION and DEVICE_TYPE are spelled the same in every Attribute group that
         * has them, so a key read under one event matches the same key under another.
         */
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }

    /**
     * Dismiss event for editing a child profile; its Attribute and Value groups hold the same
     * strings as EditChildProfileSave, so a change to one group's text must be copied to the other
     * for both events to report under the same keys.
     */
    public static class EditChildProfileDismiss {

        public static String NAME = "SDK EDIT CHILD PROFILE - DISMISS";

        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
            /**
             * Upper-case text, so String.valueOf(true), which gives "true", does not equal TRUE; a
             * boolean has to be mapped to these constants rather than converted to text.
             */
            public static String TRUE = "TRUE";
            public static String FALSE = "FALSE";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            /**
             * Three change flags sit beside the device keys, and TRUE and FALSE are the only
             * non-device strings in this event's Value group.
             */
            public static String CHANGE_AVATAR = "Change avatar";
            public static String CHANGE_NICKNAME = "Change nickname";
            public static String CHANGE_BIRTHDATE = "Change birthdate";
        }

    }

    /**
     * Open counterpart of the edit-profile events, with only the two device keys and no change
     * flags.
     */
    public static class EditChildProfileOpen {

        public static String NAME = "SDK EDIT CHILD PROFILE - OPEN";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }

    /**
     * Save event with the same keys and values as EditChildProfileDismiss; only NAME differs.
     */
    public static class EditChildProfileSave {

        public static String NAME = "SDK EDIT CHILD PROFILE - SAVE";

        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
            public static String TRUE = "TRUE";
            public static String FALSE = "FALSE";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String CHANGE_AVATAR = "Change avatar";
            public static String CHANGE_NICKNAME = "Change nickname";
            public static String CHANGE_BIRTHDATE = "Change birthdate";
        }

    }
    /**
     * Carries only a NAME, with no Attribute or Value group, so a reference to
     * EditChildProfileDelete.Attribute does not compile.
     */
    public static class EditChildProfileDelete {

        public static String NAME = "SDK EDIT CHILD PROFILE - DELETE";

    }

    /**
     * Dismiss event for the children profiles list, and the only event here that carries count
     * attributes.
     */
    public static class ChildrenProfilesDismiss {

        public static String NAME = "SDK CHILDREN PROFILES - DISMISS";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            /**
             * All four count keys start with "Children count". The total key has no suffix, while
             * the New, Changed and Deleted keys each add one after a dash, so the four remain
             * distinct strings.
             */
            public static String CHILDREN_COUNT = "Children count";
            public static String CHILDREN_COUNT_NEW = "Children count - New";
            public static String CHILDREN_COUNT_CHANGED = "Children count - Changed";
            public static String CHILDREN_COUNT_DELETED = "Children count - Deleted";
        }

    }

    /**
     * Open event for a new child profile, with device keys only.
     */
    public static class NewChildProfileOpen {

        public static String NAME = "SDK NEW CHILD PROFILE - OPEN";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }
    /**
     * Dismiss event for a new child profile; it adds three ERROR_EMPTY keys, one each for avatar,
     * nickname and birthdate.
     */
    public static class NewChildProfileDismiss {

        public static String NAME = "SDK NEW CHILD PROFILE - DISMISS";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMPTY_AVATAR = "Error Empty avatar";
            public static String ERROR_EMPTY_NICKNAME = "Error Empty nickname";
            public static String ERROR_EMPTY_BIRTHDATE = "Error Empty birthdate";
        }

    }
    /**
     * Repeats the three ERROR_EMPTY keys of NewChildProfileDismiss with the same text, so both
     * events use matching attribute names.
     */
    public static class NewChildProfileSuccess {

        public static String NAME = "SDK NEW CHILD PROFILE - SUCCESS";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMPTY_AVATAR = "Error Empty avatar";
            public static String ERROR_EMPTY_NICKNAME = "Error Empty nickname";
            public static String ERROR_EMPTY_BIRTHDATE = "Error Empty birthdate";
        }

    }

    /**
     * Open event for forgot password, with device keys only.
     */
    public static class ForgotPasswordOpen {

        public static String NAME = "SDK FORGOT PASSWORD - OPEN";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
        }

    }
    /**
     * Adds one error key whose text is shared exactly with ForgotPasswordReset, LoginDismiss and
     * LoginSuccess.
     */
    public static class ForgotPasswordDismiss {

        public static String NAME = "SDK FORGOT PASSWORD - DISMISS";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_EMAIL_DOESNT_EXISTS = "Error Email - Email does not exists";
        }

    }
    /**
     * Reset event with the same Attribute and Value groups as ForgotPasswordDismiss; only NAME
     * differs.
     */
    public static class ForgotPasswordReset {

        public static String NAME = "SDK FORGOT PASSWORD - RESET";


        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_EMAIL_DOESNT_EXISTS = "Error Email - Email does not exists";
        }

    }

    /**
     * The first event here with CONTEXT and CREDENTIAL keys. Its Value group puts those kinds of
     * values into one flat class alongside the orientation and device strings.
     */
    public static class LoginOpen {

        public static String NAME = "SDK LOG IN - OPEN";


        /**
         * Unlike LoginDismiss and LoginSuccess, this group has no FACEBOOK value, so
         * LoginOpen.Value.FACEBOOK does not exist.
         */
        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String EMAIL = "Email";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }

    /**
     * Compared with LoginOpen, adds FACEBOOK to Value and two email error keys to Attribute.
     */
    public static class LoginDismiss {

        public static String NAME = "SDK LOG IN - DISMISS";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String FACEBOOK = "Facebook";
            public static String EMAIL = "Email";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
    }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_EMAIL_DOESNT_EXISTS = "Error Email - Email does not exists";
            public static String ERROR_EMAIL_WRONG_CREDENTIALS = "Error Email - Wrong credential";
        }



    }

    /**
     * Same Attribute and Value strings as LoginDismiss; only NAME differs.
     */
    public static class LoginSuccess {

        public static String NAME = "SDK LOG IN - SUCCESS";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String FACEBOOK = "Facebook";
            public static String EMAIL = "Email";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
    }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_EMAIL_DOESNT_EXISTS = "Error Email - Email does not exists";
            public static String ERROR_EMAIL_WRONG_CREDENTIALS = "Error Email - Wrong credential";
        }



    }

    /**
     * Has a CONTEXT key but no CREDENTIAL key, and its Value group has neither EMAIL nor FACEBOOK.
     */
    public static class TermsAndPrivacyOpen {

        public static String NAME = "SDK TERMS AND PRIVACY - OPEN";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }

    /**
     * Open event for sign up; its Value group offers both EMAIL and FACEBOOK, unlike LoginOpen.
     */
    public static class SignUpOpen {

        public static String NAME = "SDK SIGN UP - OPEN";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String EMAIL = "Email";
            public static String FACEBOOK = "Facebook";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
        }



    }

    /**
     * Adds five error keys, three with the "Error Email" prefix and two with the "Error Facebook"
     * prefix; SignUpSuccess repeats all five with the same text.
     */
    public static class SignUpDismiss {

        public static String NAME = "SDK SIGN UP - DISMISS";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String EMAIL = "Email";
            public static String FACEBOOK = "Facebook";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_NOT_VALID = "Error Email - Email not valid";
            public static String ERROR_PASSWORD_NOT_VALID = "Error Email - Password not valid";
            public static String ERROR_ACCOUNT_ALREADY_EXISTS = "Error Email - Account already exists";
            public static String ERROR_FACEBOOK_REMOVED_EMAIL = "Error Facebook - Removed email";
            public static String ERROR_FACEBOOK_NOT_LOGGED = "Error Facebook - Not logged";
        }



    }

    /**
     * Success event with the same Attribute and Value strings as SignUpDismiss; only NAME differs.
     */
    public static class SignUpSuccess {

        public static String NAME = "SDK SIGN UP - SUCCESS";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String EMAIL = "Email";
            public static String FACEBOOK = "Facebook";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String CONTEXT = "Context";
            public static String CREDENTIAL = "Credential";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR_EMAIL_NOT_VALID = "Error Email - Email not valid";
            public static String ERROR_PASSWORD_NOT_VALID = "Error Email - Password not valid";
            public static String ERROR_ACCOUNT_ALREADY_EXISTS = "Error Email - Account already exists";
            public static String ERROR_FACEBOOK_REMOVED_EMAIL = "Error Facebook - Removed email";
            public static String ERROR_FACEBOOK_NOT_LOGGED = "Error Facebook - Not logged";
        }

    }

    /**
     * Open event for the parental gate, with device keys only and, unlike the login and sign up
     * events, no CONTEXT key.
     */
    public static class ParentalGateOpen {

        public static String NAME = "SDK PARENTAL GATE - OPEN";

        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }

        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";

        }

    }

    /**
     * Adds a single ERROR key whose text is just "Error" with no qualifier, the same text as in
     * ParentalGateSuccess.
     */
    public static class ParentalGateDismiss {

        public static String NAME = "SDK PARENTAL GATE - DISMISS";

        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }

        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR = "Error";

        }

    }

    /**
     * Same groups as ParentalGateDismiss; only NAME differs.
     */
    public static class ParentalGateSuccess {

        public static String NAME = "SDK PARENTAL GATE - SUCCESS";

        public static class Value {
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }

        public static class Attribute {
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String ERROR = "Error";

        }

    }

    /**
     * The creative cards events add NAME and TIME_SPENT keys to CONTEXT and the device keys.
     */
    public static class CreativeCardsOpen {

        public static String NAME = "SDK CREATIVE CARDS - OPEN";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {

            /**
             * A separate field from the event's own NAME: inside Attribute the simple name NAME
             * gives "Name", and from outside the two are reached as CreativeCardsOpen.NAME and
             * CreativeCardsOpen.Attribute.NAME.
             */
            public static String NAME = "Name";
            public static String CONTEXT = "Context";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            /**
             * Only a key; nothing in this class fixes the type or unit of the value sent with it.
             */
            public static String TIME_SPENT = "Time spent";
        }



    }

    /**
     * Adds three swipe keys, a total key plus manual and auto keys, each a distinct string under a
     * shared "Swipe - " prefix.
     */
    public static class CreativeCardsDismiss {

        public static String NAME = "SDK CREATIVE CARDS - DISMISS";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            /**
             * Again hides the outer event NAME inside this Attribute class, just as in
             * CreativeCardsOpen.
             */
            public static String NAME = "Name";
            public static String CONTEXT = "Context";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String TIME_SPENT = "Time spent";
            public static String SWIPE_TOTAL = "Swipe - Total";
            public static String SWIPE_MANUAL = "Swipe - Manual";
            public static String SWIPE_AUTO = "Swipe - Auto";
    }



    }

    /**
     * Next event with the same Attribute and Value strings as CreativeCardsDismiss; only NAME
     * differs.
     */
    public static class CreativeCardsNext {

        public static String NAME = "SDK CREATIVE CARDS - NEXT";


        public static class Value {
            public static String SESSION_1 = "Session: 1";
            public static String SETTINGS = "Settings";
            public static String LANDSCAPE = "Landscape";
            public static String PORTRAIT = "Portrait";
            public static String TABLET = "Tablet";
            public static String SMARTPHONE = "Smartphone";
        }
        public static class Attribute {
            public static String NAME = "Name";
            public static String CONTEXT = "Context";
            public static String DEVICE_ORIENTATION = "Device orientation";
            public static String DEVICE_TYPE = "Device type";
            public static String TIME_SPENT = "Time spent";
            public static String SWIPE_TOTAL = "Swipe - Total";
            public static String SWIPE_MANUAL = "Swipe - Manual";
            public static String SWIPE_AUTO = "Swipe - Auto";
        }



    }
}
