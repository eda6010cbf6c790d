package util.observer

typealias ValueObserver<T> = androidx.lifecycle.Observer<T>
