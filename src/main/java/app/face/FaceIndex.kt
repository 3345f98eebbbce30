/*
 * Keeps an in-memory KD-tree of every stored face embedding, plus a map from each embedding back
 * to its person, both built from PersonRepository. A single instance comes from getInstance, and
 * its constructor builds the tree before returning. buildKdtree does the database work on an IO
 * coroutine, but it blocks the caller on a latch until that work ends, whether it succeeds or
 * reports an exception.
 */
package app.face

import analytics.ErrorReporter
import android.content.Context
import android.util.Log
import app.audit.PersonRepository
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Person
import smile.neighbor.KDTree

class FaceIndex private constructor(context: Context) {

    companion object {
        private var instance: FaceIndex? = null

        fun getInstance(context: Context): FaceIndex {
            if (instance == null) {
                instance = FaceIndex(context)
            }

            return instance!!
        }
    }

    val personRepository: PersonRepository = PersonRepository.getInstance(context)
    val analytics: ErrorReporter = ErrorReporter.getInstance()
    var kdTree: KDTree<DoubleArray>? = null
    var embeddingToPerson: HashMap<DoubleArray, Person>? = null

    init {
        buildKdtree()
    }

    fun buildKdtree() {
        Log.d("NOVA", "INICIALIZANDO KD TREE OFFLINE...")
        Log.d("G-THREAD", "initializeKdtree >>> Thread Name " + Thread.currentThread().name)


        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The map is replaced at the start of each build, but kdTree is only assigned when
                // at least one person exists, so with an empty repository a previous tree stays.
                embeddingToPerson = HashMap()
                val people = personRepository.getAllPersons()

                val total = people.size

                if (total > 0) {
                    Log.d("NOVA", "CARREGANDO PESSOAS..." + total)
                    val embeddings: MutableList<DoubleArray> = ArrayList()
                    for (person in people) {
                        if (person.embeddings.isNotEmpty()) {
                            for (embedding in person.embeddings) {
                                embeddings.add(embedding.getEmbeddingArray())
                                embeddingToPerson!![embedding.getEmbeddingArray()] = person!!
                            }
                        } else Log.d("ANALYTICS", "event <person_without_embedding> : true")
                    }

                    val keys = embeddings.toTypedArray()
                    // The same arrays serve as keys and values, so a neighbor search yields the
                    // stored embedding, which embeddingToPerson then maps to its person.
                    kdTree = KDTree(keys, keys)
                    Log.d("NOVA-SVM", "INICIALIZOU ARVORE")
                } else {
                    Log.d("NOVA", "Nenhuma pessoa no banco...")
                }

                latch.countDown()
            } catch (e: Exception) {
                e.printStackTrace()
                analytics.report(e.localizedMessage, e)
                Log.d("NOVA", "Failed on buildKdtree")
                // Also counted down on failure, so latch.await still returns.
                latch.countDown()
            }
        }

        latch.await()
    }

    fun clearKdtree() {
        // Leaves embeddingToPerson as it is.
        kdTree = null
    }

}
