// The notes model's own module, loaded through the ModuleResolver.
define([], function () {
  return {
    note: function (number, text) {
      return number + ". " + text;
    }
  };
})
