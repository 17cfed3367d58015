// Stand-in for Realm Java (io.realm): its native library loads on Android devices only, not on the JVM.
// An in-memory store holding just the calls this app makes; Realm.init opens a new, empty one.
package io.realm

import android.content.Context

open class RealmObject

class RealmResults<E>(items: List<E>) : ArrayList<E>(items)

class RealmQuery<E>(private val clazz: Class<E>, private val objects: List<Any>) {
    fun findAll() = RealmResults(objects.filterIsInstance(clazz))
}

class Realm private constructor(private val objects: MutableList<Any>) {
    interface Transaction {
        fun execute(realm: Realm)
    }

    private var closed = false

    fun executeTransaction(transaction: Transaction) =
        if (closed) throw IllegalStateException("This Realm instance has already been closed.") else transaction.execute(this)

    fun close() {
        closed = true
    }

    fun <E> where(clazz: Class<E>) = RealmQuery(clazz, objects)

    /**
     * Stores and returns the same object with no transaction check, whereas Realm throws outside a
     * write transaction and returns a managed copy.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E = obj.also { objects.add(it) }

    companion object {
        private var store: MutableList<Any>? = null

        @JvmStatic
        fun init(context: Context) {
            store = mutableListOf()
        }

        @JvmStatic
        fun getDefaultInstance() = Realm(
            store ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
        )
    }
}
