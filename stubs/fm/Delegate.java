// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.ArrayList;
import java.util.List;

/** Multicast handlers: each combined handler is called in the order it was added. */
public class Delegate
{
	private static <D> List<D> handlers(D d)
	{
		List<D> list = new ArrayList<D>();
		if (d instanceof Multicast)
			list.addAll(((Multicast<D>)d).handlers);
		else if (d != null)
			list.add(d);
		return list;
	}

	private static class Multicast<D>
	{
		final List<D> handlers;

		Multicast(List<D> handlers)
		{
			this.handlers = handlers;
		}
	}

	private static class MulticastSingleAction<T> extends Multicast<SingleAction<T>> implements SingleAction<T>
	{
		MulticastSingleAction(List<SingleAction<T>> handlers) { super(handlers); }

		public void invoke(T p)
		{
			for (SingleAction<T> handler : handlers)
				handler.invoke(p);
		}
	}

	private static class MulticastDoubleAction<T1, T2> extends Multicast<DoubleAction<T1, T2>> implements DoubleAction<T1, T2>
	{
		MulticastDoubleAction(List<DoubleAction<T1, T2>> handlers) { super(handlers); }

		public void invoke(T1 p1, T2 p2)
		{
			for (DoubleAction<T1, T2> handler : handlers)
				handler.invoke(p1, p2);
		}
	}

	private static class MulticastSingleFunction<T, R> extends Multicast<SingleFunction<T, R>> implements SingleFunction<T, R>
	{
		MulticastSingleFunction(List<SingleFunction<T, R>> handlers) { super(handlers); }

		public R invoke(T p)
		{
			R result = null;
			for (SingleFunction<T, R> handler : handlers)
				result = handler.invoke(p);
			return result;
		}
	}

	private static <D> List<D> combined(D a, D b)
	{
		List<D> list = handlers(a);
		list.addAll(handlers(b));
		return list;
	}

	private static <D> List<D> removed(D a, D b)
	{
		List<D> list = handlers(a);
		int i = list.lastIndexOf(b);
		if (i >= 0)
			list.remove(i);
		return list;
	}

	public static <T> SingleAction<T> combine(SingleAction<T> a, SingleAction<T> b)
	{
		return single(combined(a, b));
	}

	public static <T1, T2> DoubleAction<T1, T2> combine(DoubleAction<T1, T2> a, DoubleAction<T1, T2> b)
	{
		return dual(combined(a, b));
	}

	public static <T, R> SingleFunction<T, R> combine(SingleFunction<T, R> a, SingleFunction<T, R> b)
	{
		return function(combined(a, b));
	}

	public static <T> SingleAction<T> remove(SingleAction<T> a, SingleAction<T> b)
	{
		return single(removed(a, b));
	}

	public static <T1, T2> DoubleAction<T1, T2> remove(DoubleAction<T1, T2> a, DoubleAction<T1, T2> b)
	{
		return dual(removed(a, b));
	}

	public static <T, R> SingleFunction<T, R> remove(SingleFunction<T, R> a, SingleFunction<T, R> b)
	{
		return function(removed(a, b));
	}

	private static <T> SingleAction<T> single(List<SingleAction<T>> list)
	{
		return list.isEmpty() ? null : list.size() == 1 ? list.get(0) : new MulticastSingleAction<T>(list);
	}

	private static <T1, T2> DoubleAction<T1, T2> dual(List<DoubleAction<T1, T2>> list)
	{
		return list.isEmpty() ? null : list.size() == 1 ? list.get(0) : new MulticastDoubleAction<T1, T2>(list);
	}

	private static <T, R> SingleFunction<T, R> function(List<SingleFunction<T, R>> list)
	{
		return list.isEmpty() ? null : list.size() == 1 ? list.get(0) : new MulticastSingleFunction<T, R>(list);
	}
}
