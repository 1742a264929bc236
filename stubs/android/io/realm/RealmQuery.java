// Stand-in for Realm's RealmQuery (io.realm): Realm's native library cannot load on a JVM. Conditions are tested on the stored objects' fields.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/** A group is a list of alternatives (split by or()), each a list of conditions that must all hold. */
public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object o);
    }

    private final Class<E> clazz;
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.push(newGroup());
    }

    private static List<List<Condition>> newGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<Condition>());
        return group;
    }

    private RealmQuery<E> add(Condition c) {
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(c);
        return this;
    }

    private static boolean matches(List<List<Condition>> group, Object o) {
        for (List<Condition> all : group) {
            boolean ok = true;
            for (Condition c : all) ok = ok && c.test(o);
            if (ok) return true;
        }
        return false;
    }

    public RealmQuery<E> equalTo(final String field, final Integer value) {
        return add(o -> {
            Object v = Realm.value(o, field);
            return value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value.longValue();
        });
    }

    /** Realm's like: * stands for any run of characters, ? for one character. */
    public RealmQuery<E> like(final String field, String pattern, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray())
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        final Pattern p = Pattern.compile(regex.toString(),
                Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return add(o -> {
            Object v = Realm.value(o, field);
            return v != null && p.matcher(v.toString()).matches();
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        final List<List<Condition>> group = groups.pop();
        return add(o -> matches(group, o));
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // The results are a plain list filled once from a copy of the table's values, unlike
        // Realm's RealmResults, which stay live and follow later changes to the store; the
        // elements are still the stored objects themselves, not copies.
        RealmResults<E> results = new RealmResults<>();
        List<List<Condition>> top = groups.peekLast();
        for (Object o : Realm.table(clazz))
            if (matches(top, o)) results.add((E) o);
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /** Nulls sort first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(final String field, final Sort order) {
        RealmResults<E> results = findAll();
        Collections.sort(results, (a, b) -> {
            Comparable x = (Comparable) Realm.value(a, field), y = (Comparable) Realm.value(b, field);
            int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            return order == Sort.DESCENDING ? -c : c;
        });
        return results;
    }
}
