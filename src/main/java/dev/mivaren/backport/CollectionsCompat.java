package dev.mivaren.backport;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** The Java 21 sequenced-collection calls the mod uses, for Java 17. */
public final class CollectionsCompat {
    /** Removes and returns the first element in iteration order; throws when empty. */
    public static <T> T removeFirst(Collection<T> collection) {
        // On an empty collection next() throws NoSuchElementException, as the Java 21 call does,
        // so no explicit check is needed.
        Iterator<T> iterator = collection.iterator();
        T first = iterator.next();
        iterator.remove();
        return first;
    }

    public static <T> T removeLast(List<T> list) {
        // Checked first so an empty list throws NoSuchElementException rather than the
        // IndexOutOfBoundsException from index -1.
        if (list.isEmpty()) throw new NoSuchElementException();
        return list.remove(list.size() - 1);
    }

    public static <T> T last(List<T> list) {
        if (list.isEmpty()) throw new NoSuchElementException();
        return list.get(list.size() - 1);
    }

    public static <T> T last(Deque<T> deque) {
        // Deque.getLast already throws NoSuchElementException when the deque is empty.
        return deque.getLast();
    }
}
