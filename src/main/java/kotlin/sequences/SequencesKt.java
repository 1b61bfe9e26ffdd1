/*
 * Helpers that read or wrap a Sequence: first element, seeded generation, null-dropping map and
 * copying into a List.
 */
package kotlin.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

import okhttp3.Handshake$peerCertificates$2;

import okio.Okio;

public abstract class SequencesKt extends SequencesKt__SequencesJVMKt {
    /**
     * A null result means either an empty sequence or a null first element; only one element is
     * pulled.
     */
    public static Object firstOrNull(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    public static Sequence generateSequence(Object obj, Function1 function1) {
        // A null seed gives the shared empty sequence without calling function1.
        if (obj == null) {
            return EmptySequence.INSTANCE;
        }
        return new GeneratorSequence(new Handshake$peerCertificates$2(8, obj), function1);
    }

    public static FilteringSequence mapNotNull(Sequence sequence, Function1 function1) {
        return new FilteringSequence(0, new GeneratorSequence(sequence, function1));
    }

    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        // Empty input returns the shared EmptyList, a single element goes to Okio.listOf, and only
        // two or more elements, say three, fill a new ArrayList.
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            return Okio.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }
}
