/*
 * Converts Kotlin data class instances to and from Android Bundles by reflecting over their
 * non-static declared fields, with one Bundle key per field name. Writing goes from serialize to
 * putBundle to serializeInternal, which turns nested data classes into child Bundles, lists into
 * ArrayLists, arrays element by element and IInterface values into their binders. Reading goes
 * from deserialize to convert, which uses each field's declared and generic type to rebuild
 * interfaces, nested objects, typed arrays and lists. toBundle and fromBundle work on any class
 * and take a per-field mapper, but the fromBundle family sets stored values without convert. The
 * object holds no state.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcelable
import java.io.Serializable
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

@Suppress("UNCHECKED_CAST")
object BundleHelper{

  //region Private Methods

  internal fun putBundle(bundle: Bundle, name: String, value: Any?){
    // The converted value picks the put method. Null is stored through putSerializable, so the key
    // exists with a null value, and anything that is not a binder, Parcelable or Serializable
    // fails with RuntimeException.
    when (val data: Any? = serializeInternal(value)) {
      null -> bundle.putSerializable(name, null)
      is IBinder -> bundle.putBinder(name, data)
      is Parcelable -> bundle.putParcelable(name, data)
      is Serializable -> bundle.putSerializable(name, data)
      else -> throw RuntimeException("Unsupported type: $value")
    }
  }

  private fun serializeArray(array: Array<*>): Array<*>{
    // The runtime component class decides the branch. For example, an Array<Point> of a data class
    // Point becomes an array of Bundles with nulls kept, and an Array<Array<Point>> recurses
    // through the isArray branch. Other arrays, such as Array<String>, are returned unchanged.
    val itemType = array::class.java.componentType!!
    return when {
      Parcelable::class.java.isAssignableFrom(itemType) ->                                             //Check Parcelable
        array.map { it as Parcelable }.toTypedArray()

      itemType.kotlin.isData ->                                                                                         //Check Data Class
        array.map { it?.let { serialize(it) } }.toTypedArray()

      List::class.java.isAssignableFrom(itemType) ->                                                //Check List
        array.map { serializeList(it as List<*>) }.toTypedArray()

      itemType.isArray ->                                                                                               //Check Array
        array.map { serializeArray(it as Array<*>) }.toTypedArray()

      else -> array                                                                                                    //Other Types
    }
  }

  private fun serializeList(list: List<*>): ArrayList<*> {
    // Each element goes through serializeInternal, so nested data classes become Bundles. Wrapping
    // the result in an ArrayList makes it Serializable for putBundle.
    return ArrayList(list.map { serializeInternal(it) })
  }

  private fun serializeInternal(value: Any?): Any? {
    return when (value){
      null -> null                                                                             //Check Null
      is List<*> -> serializeList(value)                                                       //Check List
      is Array<*> -> serializeArray(value)                                                     //Check Array
      is IInterface -> value.asBinder()                                                        //Check IInterface

      else -> {                                                                                //Other Types
        // Any other data class becomes a child Bundle, and the remaining values pass through for
        // putBundle to classify.
        if(value::class.isData){
          serialize(value)
        }else{
          value
        }
      }
    }
  }

  internal fun serialize(any: Any): Bundle {
    val bundle = Bundle()
    // require throws IllegalArgumentException for non-data classes. Fields come only from the
    // class itself, not from its superclasses.
    require(any::class.isData)
    any::class.java.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) }
            .forEach { field ->
              field.isAccessible = true
              val name = field.name
              val value: Any? = field.get(any)

              //Save Data
              putBundle(bundle, name, value)
            }
    return bundle
  }

  @Suppress("IMPLICIT_CAST_TO_ANY")
  internal fun convert(value: Any?, targetType: Class<*>, genericType: Type? = null): Any? {
    if(value == null) return null
    // An exact class match returns the value unchanged. Otherwise the stored form is mapped back
    // by target type: a Bundle read for a field of type Point goes to deserialize, while a
    // Bundle-typed field keeps it. Cases that match no branch also return the value as is.
    if(value.javaClass != targetType){
      return when {
        value is IBinder && IInterface::class.java.isAssignableFrom(targetType) ->            //Check IInterface
          ReflectionHelper.asInterface(value, targetType.asSubclass(IInterface::class.java))

        value is Bundle && !Bundle::class.java.isAssignableFrom(targetType) ->                //Check Data Class
          deserialize(value, targetType)

        value is Array<*> && targetType.isArray ->                                                            //Check Array
          deserializeArray(value, targetType, (genericType as? GenericArrayType)?.genericComponentType)

        // A stored ArrayList never equals the List class, so fields declared as List always reach
        // this branch, and this branch needs the field's generic type.
        value is List<*> && targetType == List::class.java ->                                                 //Check List
          deserializeList(value, genericType!!)

        else -> value
      }
    }
    return value
  }

  @Suppress("IMPLICIT_CAST_TO_ANY")
  private fun deserializeArray(array: Array<*>, targetType: Class<*>, itemGenericType: Type?): Array<*> {
    val itemType = targetType.componentType!!
    // Creates an array of the real component class, such as Point[] rather than Object[], so that
    // field.set accepts it. Each element is converted against that component class and its generic
    // form.
    val typedArray = java.lang.reflect.Array.newInstance(itemType, array.size) as Array<Any?>
    for (i in typedArray.indices){
      java.lang.reflect.Array.set(typedArray, i, convert(array[i], itemType, itemGenericType))
    }
    return typedArray
  }

  @Suppress("IMPLICIT_CAST_TO_ANY", "RemoveExplicitTypeArguments")
  private fun deserializeList(list: List<*>, genericType: Type): List<*> {
    // Uses the first type argument. A plain class converts directly. A wildcard such as ? extends
    // List<Point> converts by its raw class List and passes the parameterized bound down, so the
    // inner list is converted too. Any other kind of argument throws.
    val componentType = (genericType as ParameterizedType).actualTypeArguments[0]
    return list.map {
      when (componentType) {
        is Class<*> -> convert(it, componentType)
        is WildcardType -> componentType.let { type ->
          when (type.upperBounds[0]) {
            is Class<*> -> convert(it, type.upperBounds[0] as Class<*>)
            is ParameterizedType -> convert(it, (type.upperBounds[0] as ParameterizedType).rawType as Class<*>, type.upperBounds[0])
            else -> throw RuntimeException("Unsupported WildcardType: ${type.upperBounds[0]}")
          }
        }
        else -> throw RuntimeException("Unsupported componentType: ${componentType}")
      }
    }
  }

  private fun deserialize(bundle: Bundle, any: Any){
    require(any::class.isData)
    // Only fields whose names are keys in the bundle are set. The rest keep the values the
    // no-argument constructor gave them.
    any::class.java.declaredFields
            .filter { bundle.keySet().contains(it.name) }
            .forEach { field ->
              val data: Any? = bundle[field.name]
              val value: Any? = convert(data, field.type, field.genericType)

              field.isAccessible = true
              field.set(any, value)
            }
  }

  internal fun deserialize(bundle: Bundle, clazz: Class<*>): Any {
    val obj: Any
    when {
        // This is true when clazz is Bundle or a supertype such as Any, and then the bundle itself
        // is returned. Any other class needs a no-argument constructor for newInstance.
        clazz.isAssignableFrom(Bundle::class.java) -> obj = bundle
        else -> {
          obj = clazz.newInstance()
          deserialize(bundle, obj)
        }
    }
    return obj
  }

  //endregion

  //region Public Methods

  internal inline fun <reified T : Any> deserialize(bundle: Bundle): T = deserialize(bundle, T::class.java) as T
  /**
   * Uses an identity mapper, so every non-null field is written.
   */
  fun toBundle(any: Any): Bundle = toBundle(any) { _, value -> value }
  fun toBundle(any: Any, mapper: (String, Any?) -> Any?): Bundle {
    val bundle = Bundle()
    any::class.java
      .declaredFields
      .filter { !Modifier.isStatic(it.modifiers) }
      .forEach { field ->
        field.isAccessible = true
        val name = field.name
        val value = field.get(any)
        val v = mapper(name, value)
        // A null from the mapper drops the key, whereas putBundle would store a null value.
        if(v != null) {
          putBundle(bundle, name, v)
        }
      }
    return bundle
  }

  inline fun <reified T : Any> fromBundle(bundle: Bundle, mapper: (String, Any?) -> Any? = { _, value -> value }): T{
    val t: Class<T> = T::class.java
    // Keys with no matching field are skipped. The mapper's result is set as is, without convert,
    // so it must already match the field type or field.set throws.
    val obj: T = t.newInstance()
    bundle.keySet().forEach { key ->
      val value = bundle.get(key)
      try {
        val field: Field = t.getDeclaredField(key)
        field.isAccessible = true
        field.set(obj, mapper(key, value))
      } catch (e: NoSuchFieldException){
        //ignore
      }
    }
    return obj
  }

  /**
   * Each element must be non-null to pass the cast to Any.
   */
  fun toBundles(list: List<*>) = list.map { toBundle(it as Any) }

  inline fun <reified T : Any> fromBundles(bundles: Any?): List<T> {
    // Accepts a List or an Array of Bundles. Each item is filled the way fromBundle fills an
    // object with an identity mapper, and any other input throws.
    return when(bundles){
      is List<*> ->{
        bundles.map { item ->
                  val b = item as Bundle
                  val t: Class<T> = T::class.java
                  val obj: T = t.newInstance()
                  b.keySet().forEach { key ->
                    val value = b.get(key)
                    try {
                      val field: Field = t.getDeclaredField(key)
                      field.isAccessible = true
                      field.set(obj, value)
                    } catch (e: NoSuchFieldException){
                      //ignore
                    }
                  }
                  obj
                }
      }

      is Array<*> ->{
        bundles.map { item ->
                  val b = item as Bundle
                  val t: Class<T> = T::class.java
                  val obj: T = t.newInstance()
                  b.keySet().forEach { key ->
                    val value = b.get(key)
                    try {
                      val field: Field = t.getDeclaredField(key)
                      field.isAccessible = true
                      field.set(obj, value)
                    } catch (e: NoSuchFieldException){
                      //ignore
                    }
                  }
                  obj
                }
      }

      else -> throw RuntimeException("unsupported type: $bundles")
    }
  }

  //endregion
}
