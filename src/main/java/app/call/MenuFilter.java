package app.call;

public interface MenuFilter {
    /** Decides which menu items a toolbar shows. */
    interface Matcher {
    }
}
