/*
 * A call entry with a session id, plus three Filter implementations that select entries by
 * mediaType. CollectingMatcher accepts each remote party only once per type and records it in
 * seen. TypeMatcher accepts every entry of its type. SessionIdMatcher accepts entries of type 6
 * whose session id is set and equal to the one it was built with.
 */
package app.call;

import java.util.ArrayList;

public final class CallSession extends CallEntry {
    public static final class CollectingMatcher implements Filter {
        public final ArrayList seen;
        private final int type;

        @Override
        public final boolean matches(Object arg) {
            CallEntry entry = (CallEntry) arg;
            // The matcher keeps state: a second entry with an already seen remoteParty is
            // rejected, so reusing one instance across two passes rejects parties from the first.
            if (entry != null && entry.mediaType == type && !seen.contains(entry.remoteParty)) {
                seen.add(entry.remoteParty);
                return true;
            }
            return false;
        }

        public CollectingMatcher(int type) {
            this.seen = new ArrayList();
            this.type = type;
        }
    }

    public static final class TypeMatcher implements Filter {
        private int type;

        @Override
        public final boolean matches(Object arg) {
            CallEntry entry = (CallEntry) arg;
            return entry != null && entry.mediaType == type;
        }

        public TypeMatcher(int type) {
            this.type = type;
        }
    }

    public static final class SessionIdMatcher implements Filter {
        private int type = 6;
        private long sessionId;

        @Override
        public final boolean matches(Object arg) {
            CallEntry entry = (CallEntry) arg;
            if (entry == null || entry.mediaType != type) {
                return false;
            }
            // Entries of mediaType 6 must be CallSession instances, or this cast throws.
            CallSession session = (CallSession) entry;
            // -1 marks an unset id, so a matcher built with -1 never matches anything.
            if (session.sessionId == -1) {
                return false;
            }
            return session.sessionId == sessionId;
        }

        public SessionIdMatcher(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    public String label;
    public String remoteUri;
    public long sessionId;

    public CallSession(int type, String number, String label, CallState state) {
        super(type, number, label);
        // -1 means no session id has been assigned yet.
        this.sessionId = -1;

        // Only a state different from the one the CallEntry constructor left is stored and passed
        // to setState; an equal state causes neither.
        if (state != this.state) {
            this.state = state;
            setState(state);
        }
    }
}
