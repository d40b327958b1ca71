/*
 * Exposes a list-valued parameter as a java.util.List whose operations delegate to a private
 * ArrayList and, for mutations, notify Observable observers. It is built from a config map whose
 * "values" entry supplies the initial items. getValue and getItems hand out copies, while the
 * serialization maps embed the live list. Boolean-returning mutators notify only when they report
 * a change, whereas add at an index, clear, remove by index and set notify every time.
 */
package com.renlenex.pieffects.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ArrayParameter<T> extends Parameter implements List<T> {

    /**
     * Created once as a copy and never reassigned, so every change is made in place on this list.
     */
    private final List<T> items;

    @Override
    public Object getValue() {
        return getItems();
    }

    public ArrayParameter(Map<String, Object> values) {
        // A missing "values" key reaches the private constructor as null and raises
        // RuntimeException; element types are not checked against T.
        this((List<T>)values.get("values"), values);
    }

    private ArrayParameter(List<T> items, Map<String, Object> attributes) {
        if(items == null)
            throw new RuntimeException("no values specified");
        // Copying detaches the parameter from the config list, so later edits to either do not
        // affect the other.
        this.items = new ArrayList<T>(items);
        // The whole config map, "values" included, is kept as attributes without the read-only
        // wrapper that the color and enum parameters apply.
        this.attributes = attributes;
    }

    @Override
    public boolean setValue(Object value) {
        boolean result = false;
        // A non-collection value leaves items untouched and returns false.
        if(value instanceof Collection) {
            ArrayList<T> backup = new ArrayList<T>(items);
            try {
                // The list is cleared before adding, so an empty collection leaves items empty yet
                // returns false without notifying, because addAll reports no change.
                items.clear();
                boolean added = items.addAll((Collection<T>)value);
                if(added) {
                    setChanged();
                    notifyObservers();
                }
                result = added;
            } catch (Exception e) {
                // On an exception the cleared list is refilled from the backup, restoring the
                // previous contents, and false is returned.
                items.addAll(backup);
            }
        }
        return result;
    }

    public List<T> getItems() {
        // Returns a copy so callers cannot change items without going through the notifying
        // methods.
        return new ArrayList<T>(this.items);
    }

    @Override
    public ParameterType getType() {
        return ParameterType.ARRAY;
    }

    @Override
    protected Map<String, Object> toSerializableMap() {
        Map<String, Object> superMap = super.toSerializableMap();
        // The live list goes into the map; toString serializes it at once through Gson.
        superMap.put("values", items);
        return superMap;
    }

    @Override
    public Map<String, Object> toFullMap() {
        Map<String, Object> superMap = super.toFullMap();
        superMap.put("values", items);
        return superMap;
    }

    @Override
    public void add(int index, T element) {
        items.add(index, element);
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean add(T object) {
        boolean result = items.add(object);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        boolean result = items.addAll(index, collection);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean result = items.addAll(collection);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public void clear() {
        // Notifies even when the list was already empty.
        items.clear();
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean contains(Object object) {
        return items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return items.containsAll(collection);
    }

    @Override
    public T get(int i) {
        return items.get(i);
    }

    @Override
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return items.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return items.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int i) {
        return items.listIterator(i);
    }

    @Override
    public T remove(int i) {
        // An out-of-range index throws before any notification.
        T result = items.remove(i);
        setChanged();
        notifyObservers();
        return result;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = items.remove(object);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = items.removeAll(collection);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean result =  items.retainAll(collection);
        if(result) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public T set(int i, T t) {
        T result = items.set(i, t);
        setChanged();
        notifyObservers();
        return result;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<T> subList(int i, int i1) {
        // The returned view is backed by items, so writes through it, like removals through the
        // iterators, change the list without notifying observers.
        return items.subList(i, i1);
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] ts) {
        return items.toArray(ts);
    }
}
