/* 页面一侧的插件桥: IpuMobile.execute 调用原生插件, IpuMobile.triggerEvent 派发原生事件 */
var IpuMobile = (function () {
    var seq = 0;
    function keep(fn) {
        if (!fn) return "";
        var name = "__ipuCallback" + (seq++);
        window[name] = fn;
        return name;
    }
    return {
        execute: function (plugin, action, params, success, fail) {
            IpuNative.execute(plugin, action, JSON.stringify(params || []), keep(success), keep(fail));
        },
        triggerEvent: function (type, data) {
            document.dispatchEvent(new CustomEvent(type, { detail: data }));
        }
    };
})();
